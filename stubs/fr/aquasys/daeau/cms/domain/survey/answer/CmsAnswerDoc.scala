// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain.survey.answer

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A document (a picture) of an answer: a row of cms_reponses_documents. */
case class CmsAnswerDoc(docName: Option[String], description: Option[String])

object CmsAnswerDoc {
  val parser: RowParser[CmsAnswerDoc] = get[Option[String]]("nomdocument") ~ get[Option[String]]("description") map {
    case name ~ description => CmsAnswerDoc(name, description)
  }
}
