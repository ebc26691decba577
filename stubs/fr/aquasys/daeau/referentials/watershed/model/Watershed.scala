// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watershed.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of bassins_versants: its id (codebv), name (nom) and code. */
case class Watershed(id: Double, name: Option[String], code: Option[String] = None)

object Watershed {
  val parser: RowParser[Watershed] = get[Double]("codebv") ~ get[Option[String]]("nom") ~ get[Option[String]]("code") map {
    case id ~ name ~ code => Watershed(id, name, code)
  }
}
