// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain.input

import org.joda.time.DateTime

/**
 * The criteria of a search of the qualitometers' states: the start date's bounds, when set, and the stations by code
 * (codebss). The callers give no station type (stationType), and the search reads no other type than the qualitometers'.
 */
case class SearchStateInput(startDate: Option[DateTime], endDate: Option[DateTime], stationType: String, stations: Seq[String])
