// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain.survey

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A question of a survey's paragraph (a row of cms_questions); an answer's code is labelled from sandreField. */
case class CMSQuestionWithLinks(idParagraph: Option[Long], idQuestion: Option[Long], description: Option[String],
                                sandreField: Option[String])

object CMSQuestionWithLinks {
  val parser: RowParser[CMSQuestionWithLinks] = get[Option[Long]]("idparagraphe") ~ get[Option[Long]]("idquestion") ~
    get[Option[String]]("description") ~ get[Option[String]]("champsandre") map {
    case idParagraph ~ idQuestion ~ description ~ sandreField => CMSQuestionWithLinks(idParagraph, idQuestion, description, sandreField)
  }
}
