// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain.survey

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A paragraph of a survey (a CMS): a row of cms_paragraphes, with its questions. */
case class CMSParagraphWithLinks(idParagraph: Option[Long], description: Option[String],
                                 link_questions: Option[Seq[CMSQuestionWithLinks]] = None)

object CMSParagraphWithLinks {
  val parser: RowParser[CMSParagraphWithLinks] = get[Option[Long]]("idparagraphe") ~ get[Option[String]]("description") map {
    case idParagraph ~ description => CMSParagraphWithLinks(idParagraph, description)
  }
}
