// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.usages

import org.joda.time.DateTime

/** A usage of a station. */
case class Usage(idStation: Long, startDate: Option[DateTime], endDate: Option[DateTime], usageCode: Option[Int],
                 descriptive: Option[String])
