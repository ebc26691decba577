// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.unit.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of analyses_unites: its code, name (nom) and symbol (symbole). */
case class UnitLight(code: String, name: Option[String], symbol: Option[String])

object UnitLight {
  val parser: RowParser[UnitLight] = get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("symbole") map {
    case code ~ name ~ symbol => UnitLight(code, name, symbol)
  }
}
