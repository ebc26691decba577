// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain.input

import org.joda.time.DateTime

/**
 * The criteria of a search of the qualitometers' indices. Every criterion that is set narrows the search; stations, when not
 * empty, keeps those station ids; parameters, when set, keeps those parameter codes (none when it is empty). The callers
 * give no station type (stationType), and the search reads no other type than the qualitometers'.
 */
case class SearchIndicesInput(stations: Seq[Int],
                              stationType: String,
                              parameter: Option[String],
                              support: Option[String],
                              fraction: Option[String],
                              laboratory: Option[Int],
                              unit: Option[String],
                              method: Option[String],
                              producer: Option[Int],
                              status: Option[Int],
                              qualification: Option[Int],
                              startDate: Option[DateTime],
                              endDate: Option[DateTime],
                              parameters: Option[Seq[String]])
