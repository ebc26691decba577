// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An installation (a row of aep_installations): its id, code, management unit (codeuge) and creation date. */
case class Installation(id: Int, code: Option[String], managementCode: Option[Long], creationDate: Option[DateTime])

object Installation {
  val parser: RowParser[Installation] = get[Int]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[Long]]("codeuge") ~
    get[Option[DateTime]]("datecreation") map {
    case id ~ code ~ management ~ creation => Installation(id, code, management, creation)
  }
}
