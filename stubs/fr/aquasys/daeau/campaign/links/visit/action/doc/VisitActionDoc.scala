// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.links.visit.action.doc

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A document (a picture) of a visit action: a row of campagnes_visites_actions_documents. */
case class VisitActionDoc(docName: Option[String], description: Option[String])

object VisitActionDoc {
  val parser: RowParser[VisitActionDoc] = get[Option[String]]("nomdocument") ~ get[Option[String]]("description") map {
    case name ~ description => VisitActionDoc(name, description)
  }
}
