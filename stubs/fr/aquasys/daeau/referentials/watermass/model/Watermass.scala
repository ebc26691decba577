// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watermass.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of masses_eaux: its code (code_me), European code and label. */
case class Watermass(code: String, europeanCode: Option[String], label: Option[String])

object Watermass {
  val parser: RowParser[Watermass] = get[String]("code_me") ~ get[Option[String]]("code_europeen") ~ get[Option[String]]("libelle") map {
    case code ~ europeanCode ~ label => Watermass(code, europeanCode, label)
  }
}
