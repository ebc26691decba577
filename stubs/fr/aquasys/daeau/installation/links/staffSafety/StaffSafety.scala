// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.staffSafety

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A staff protection of an installation: a row of lien_installations_securite_personnel; code is a Sandre code. */
case class StaffSafety(idStation: Long, code: Option[Long], isIntegrated: Option[Boolean], comment: Option[String])

object StaffSafety {
  val parser: RowParser[StaffSafety] = get[Long]("codeinstallation") ~ get[Option[Long]]("code") ~
    get[Option[Boolean]]("integre") ~ get[Option[String]]("commentaire") map {
    case id ~ code ~ integrated ~ comment => StaffSafety(id, code, integrated, comment)
  }
}
