// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of codes_sandre. */
case class SandreCode(field: String, code: Int, name: Option[String])

object SandreCode {
  val parser: RowParser[SandreCode] = get[String]("champ") ~ get[Int]("code") ~ get[Option[String]]("libelle") map {
    case field ~ code ~ name => SandreCode(field, code, name)
  }
}
