// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.contributor

import org.joda.time.DateTime

/** A contributor of a station, from startDate. */
case class StationContributorLink(idStation: Long, idContributor: Option[Long], startDate: Option[DateTime])
