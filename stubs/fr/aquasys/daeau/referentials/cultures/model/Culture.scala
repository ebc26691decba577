// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.cultures.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_cultures: a crop. */
case class Culture(id: Int, name: Option[String])

object Culture {
  val parser: RowParser[Culture] = get[Int]("cid") ~ get[Option[String]]("libelle") map {
    case id ~ name => Culture(id, name)
  }
}
