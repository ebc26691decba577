/*
 * Turns a CMS survey question with its optional answer and danger assessment into a flat,
 * display-ready record, mapping coded answers to French labels and Sandre codes to their labels
 * through an implicit SandreCodeDao, and serialises it to JSON.
 */
package domain.edition.installation.links

import fr.aquasys.daeau.cms.domain.survey.CMSQuestionWithLinks
import fr.aquasys.daeau.cms.domain.survey.answer.CmsAnswerWithLinks
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerWithLinks
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

case class EditionQuestion(
  idQuestion: Option[Long] = Some(-1L),
  label: Option[String] = None,
  answer: Option[String] = None,
  state: Option[String] = None,
  problem: Option[String] = None,
  comment: Option[String] = None,
  qualifDanger: Option[String] = None,
  commentDanger: Option[String] = None,
  link_pictures: Option[Seq[EditionInstallationActionsDoc]] = None
) {
  /**
   * Problem is "Oui" only when answerBool contains true; it becomes "Non" whenever an answer
   * exists, even with no boolean set. Pictures become Some(Nil) when the answer has no documents,
   * and None when there is no answer.
   */
  def this(question: CMSQuestionWithLinks, answerQuestion: Option[CmsAnswerWithLinks], answerDanger: Option[CmsDangerWithLinks])(implicit sandreCodeDao: SandreCodeDao) = this(
    question.idQuestion,
    question.description,
    answerQuestion.map(_.answerMultiChoice) match {
      // Example: an answer whose multi-choice value is Some("no") gives "Non"; an unknown code or
      // a missing answer gives None.
      case Some(Some("yes")) => Some("Oui")
      case Some(Some("no")) => Some("Non")
      case Some(Some("withoutObject")) => Some("Sans objet")
      case _ => None
    },
    if(question.sandreField.isDefined && answerQuestion.isDefined) EditionInstallationUtil.getSandreLabel(question.sandreField.get, answerQuestion.get.answerLong)
    else None,
    answerQuestion.map(_.answerBool).map(v => if(v.contains(true)) "Oui" else "Non"),
    answerQuestion.flatMap(_.answerText),
    if(answerDanger.isDefined) EditionInstallationUtil.getSandreLabel("INSTALLATIONS.DANGERS", answerDanger.map(_.dangerousSituation).get)
    else None,
    answerDanger.flatMap(_.comment),
    answerQuestion.map(answer => answer.link_documents.getOrElse(Nil).map(new EditionInstallationActionsDoc(_)))
  )

  /**
   * Danger-only row: idQuestion is None here rather than the Some(-1L) default, and pictures are
   * always Some, even when empty.
   */
  def this(danger: CmsDangerWithLinks)(implicit sandreCodeDao: SandreCodeDao) = this(
    None,
    None,
    None,
    None,
    None,
    None,
    if(danger.dangerousSituation.isDefined) EditionInstallationUtil.getSandreLabel("INSTALLATIONS.DANGERS", danger.dangerousSituation)
    else None,
    danger.comment,
    Some(danger.link_documents.getOrElse(Nil).map(new EditionInstallationActionsDoc(_)))
  )
}

object EditionQuestion {
  /**
   * JSON format derived from all case-class fields.
   */
  implicit val format: Format[EditionQuestion] = Jsonx.formatCaseClass[EditionQuestion]
}
