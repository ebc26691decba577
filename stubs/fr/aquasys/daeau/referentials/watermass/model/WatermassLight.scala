// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watermass.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of masses_eaux: its code (code_me) and name (libelle). */
case class WatermassLight(id: String, name: Option[String])

object WatermassLight {
  val parser: RowParser[WatermassLight] = get[String]("code_me") ~ get[Option[String]]("libelle") map {
    case id ~ name => WatermassLight(id, name)
  }
}
