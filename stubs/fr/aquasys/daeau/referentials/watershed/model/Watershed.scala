// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watershed.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of bassins_versants: its id (codebv) and name (nom). */
case class Watershed(id: Double, name: Option[String])

object Watershed {
  val parser: RowParser[Watershed] = get[Double]("codebv") ~ get[Option[String]]("nom") map {
    case id ~ name => Watershed(id, name)
  }
}
