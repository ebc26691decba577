// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.domain

import play.api.libs.json.{Json, OFormat}

/** The codification (schemeAgencyID of the station codes) to use for a station in an ALNEBEX export. */
case class StationCodification(stationId: Int, codification: Int)

object StationCodification {
  implicit val format: OFormat[StationCodification] = Json.format[StationCodification]
}
