// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain.survey.danger

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A document (a picture) of a danger: a row of cms_dangers_documents. */
case class CmsDangerDoc(docName: Option[String], description: Option[String])

object CmsDangerDoc {
  val parser: RowParser[CmsDangerDoc] = get[Option[String]]("nomdocument") ~ get[Option[String]]("description") map {
    case name ~ description => CmsDangerDoc(name, description)
  }
}
