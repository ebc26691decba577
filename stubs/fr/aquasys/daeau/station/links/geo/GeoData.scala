// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.geo

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of lien_installations_info_geo: the cadastral parcel and section of an installation (or of piezometres_info_geo, with the IGN and geological maps). */
case class GeoData(idStation: Long, parcel: Option[String], section: Option[String], ignMap: Option[String] = None,
                   geologicalMap: Option[String] = None)

object GeoData {
  val parser: RowParser[GeoData] = get[Long]("codeinstallation") ~ get[Option[String]]("parcelle") ~ get[Option[String]]("section") map {
    case idStation ~ parcel ~ section => GeoData(idStation, parcel, section)
  }
}
