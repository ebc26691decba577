// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.department.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of departements. */
case class Department(code: String, name: Option[String])

object Department {
  val parser: RowParser[Department] = get[String]("code") ~ get[Option[String]]("nom") map {
    case code ~ name => Department(code, name)
  }
}
