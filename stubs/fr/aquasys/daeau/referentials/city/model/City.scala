// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.city.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of communes: the INSEE code and the name of a town. */
case class City(code: String, name: Option[String])

object City {
  val parser: RowParser[City] = get[String]("codecommune") ~ get[Option[String]]("nom") map {
    case code ~ name => City(code, name)
  }
}
