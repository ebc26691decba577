/*
 * Wraps a document link and description for JSON output, building either from a visit action,
 * survey answer or danger document by turning its stored name into a pictures URL.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil
import fr.aquasys.daeau.campaign.links.visit.action.doc.VisitActionDoc
import fr.aquasys.daeau.cms.domain.survey.answer.CmsAnswerDoc
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerDoc
import play.api.libs.json.Format

case class EditionInstallationActionsDoc(docLink: Option[String], docDescription: Option[String]) {

  /**
   * A missing docName becomes an empty string before the URL is built, so docLink is Some even
   * without a name; the other two constructors behave the same way.
   */
  def this(actionDoc: VisitActionDoc){
    this(Some(EditionInstallationUtil.getPicturesUrl(actionDoc.docName.getOrElse(""))), actionDoc.description)
  }

  def this(actionDoc: CmsAnswerDoc){
    this(Some(EditionInstallationUtil.getPicturesUrl(actionDoc.docName.getOrElse(""))), actionDoc.description)
  }

  def this(actionDoc: CmsDangerDoc) {
    this(Some(EditionInstallationUtil.getPicturesUrl(actionDoc.docName.getOrElse(""))), actionDoc.description)
  }
}

object EditionInstallationActionsDoc {
  /**
   * Derived from the primary constructor's two fields only.
   */
  implicit val format: Format[EditionInstallationActionsDoc] = Jsonx.formatCaseClassUseDefaults[EditionInstallationActionsDoc]
}
