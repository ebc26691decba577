// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.arrangements

import org.joda.time.DateTime

/** An arrangement of a station. */
case class Arrangement(idStation: Long, startDate: Option[DateTime], endDate: Option[DateTime], descriptive: Option[String],
                       value: Option[Double], arrangementType: Option[Double], keyCode: Option[Double])
