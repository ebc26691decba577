/*
 * Builds the edition view of one survey paragraph, with a display name and question entries,
 * either from a paragraph with a visit's answers and dangers or from a paragraph with a list of
 * dangers; the companion supplies its JSON format.
 */
package domain.edition.installation.links

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.campaign.domain.VisitWithLinks
import fr.aquasys.daeau.cms.domain.survey.CMSParagraphWithLinks
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerWithLinks
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json._

case class EditionParagraph(
                            idParagraph : Option[Long]   = Some(- 1),
                            name: Option[String] = None,
                            link_questions : Option[Seq[EditionQuestion]] = None
                          ) {

  /**
   * The name counts the paragraph's questions and the visit answers with the same idParagraph: a
   * description "Eau", 3 questions and 2 such answers give "Eau (3 Questions - 2 Réponses)"; a
   * missing description leaves the name starting with " (".
   */
  def this(paragraph : CMSParagraphWithLinks, visit : VisitWithLinks)(implicit sandreCodeDao: SandreCodeDao) = this (
    paragraph.idParagraph,
    Some(paragraph.description.getOrElse("") + " (" + paragraph.link_questions.getOrElse(Seq()).length + " Questions - " + visit.link_answers.getOrElse(Seq()).count(la => la.idParagraph == paragraph.idParagraph) + " Réponses)"),
    Some(paragraph.link_questions.getOrElse(Seq()).map(
      question => {
        // Matches on both paragraph and question ids and takes the first hit, or None when none
        // exists.
        val answerQuestion = visit.link_answers.getOrElse(Seq()).find(
          la => la.idParagraph == question.idParagraph && la.idQuestion == question.idQuestion
        )
        val answerDanger = visit.link_dangers.getOrElse(Seq()).find(
          la => la.idLinkedParagraph == question.idParagraph && la.idLinkedQuestion == question.idQuestion
        )
        new EditionQuestion(question, answerQuestion, answerDanger)
      }
    ))
  )

  /**
   * Each danger becomes one question entry, and the name shows their count.
   */
  def this(paragraph : CMSParagraphWithLinks, dangers : Seq[CmsDangerWithLinks])(implicit sandreCodeDao: SandreCodeDao) = this (
    paragraph.idParagraph,
    Some("Autres (" + dangers.length + " Dangers)"),
    Some(dangers.map(danger => new EditionQuestion(danger)))
  )

}

object EditionParagraph {
  implicit val format: Format[EditionParagraph] = Jsonx.formatCaseClass[EditionParagraph]
}
