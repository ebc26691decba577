// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain.survey.danger

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A danger noted at a visit (a row of cms_dangers), with its documents; it is linked to a question of the survey, or to a
 * paragraph only, and dangerousSituation is a Sandre code (INSTALLATIONS.DANGERS).
 */
case class CmsDangerWithLinks(idDanger: Long, idLinkedParagraph: Option[Long], idLinkedQuestion: Option[Long],
                              dangerousSituation: Option[Long], comment: Option[String],
                              link_documents: Option[Seq[CmsDangerDoc]] = None)

object CmsDangerWithLinks {
  val parser: RowParser[CmsDangerWithLinks] = get[Long]("iddanger") ~ get[Option[Long]]("idparagraphe") ~
    get[Option[Long]]("idquestion") ~ get[Option[Long]]("situation") ~ get[Option[String]]("commentaire") map {
    case id ~ idParagraph ~ idQuestion ~ situation ~ comment => CmsDangerWithLinks(id, idParagraph, idQuestion, situation, comment)
  }
}
