// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.keyPossessor

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A contributor who holds the keys of an installation: a row of lien_installations_detenteurs_cles. */
case class KeyPossessor(idStation: Long, contributor: Option[Long])

object KeyPossessor {
  val parser: RowParser[KeyPossessor] = get[Long]("codeinstallation") ~ get[Option[Long]]("codeintervenant") map {
    case id ~ contributor => KeyPossessor(id, contributor)
  }
}
