// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A contributor: a row of intervenants. */
case class ContributorWithLinks(id: Int, name: Option[String])

object ContributorWithLinks {
  val parser: RowParser[ContributorWithLinks] = get[Int]("codeintervenant") ~ get[Option[String]]("nom") map {
    case id ~ name => ContributorWithLinks(id, name)
  }
}
