// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.model.referencial

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class Indicateur(id: Int, name: Option[String])

object Indicateur {
  val parser: RowParser[Indicateur] = get[Int]("id") ~ get[Option[String]]("nom") map { case id ~ name => Indicateur(id, name) }
}
