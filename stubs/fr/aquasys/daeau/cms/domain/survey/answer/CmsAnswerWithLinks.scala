// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain.survey.answer

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * The answer of a visit to a question of a survey (a row of cms_reponses), with its documents: a choice ("yes", "no",
 * "withoutObject"), a code of the question's Sandre field, a flag and a text.
 */
case class CmsAnswerWithLinks(idParagraph: Option[Long], idQuestion: Option[Long], answerMultiChoice: Option[String],
                              answerLong: Option[Long], answerBool: Option[Boolean], answerText: Option[String],
                              link_documents: Option[Seq[CmsAnswerDoc]] = None)

object CmsAnswerWithLinks {
  val parser: RowParser[CmsAnswerWithLinks] = get[Option[Long]]("idparagraphe") ~ get[Option[Long]]("idquestion") ~
    get[Option[String]]("reponsechoix") ~ get[Option[Long]]("reponsenombre") ~ get[Option[Boolean]]("reponsebooleen") ~
    get[Option[String]]("reponsetexte") map {
    case idParagraph ~ idQuestion ~ choice ~ long ~ bool ~ text =>
      CmsAnswerWithLinks(idParagraph, idQuestion, choice, long, bool, text)
  }
}
