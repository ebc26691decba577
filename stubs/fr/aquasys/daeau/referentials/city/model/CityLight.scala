// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.city.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of communes: its code (codecommune) and name (nom). */
case class CityLight(code: String, name: Option[String])

object CityLight {
  val parser: RowParser[CityLight] = get[String]("codecommune") ~ get[Option[String]]("nom") map {
    case code ~ name => CityLight(code, name)
  }
}
