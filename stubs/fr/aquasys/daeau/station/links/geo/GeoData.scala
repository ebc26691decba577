// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.geo

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The cadastral parcel of a station (a row of lien_installations_info_geo, or of piezometres_info_geo with its IGN map). */
case class GeoData(parcel: Option[String], section: Option[String], ignMap: Option[String] = None)

object GeoData {
  val parser: RowParser[GeoData] = get[Option[String]]("parcelle") ~ get[Option[String]]("section") map {
    case parcel ~ section => GeoData(parcel, section)
  }
}
