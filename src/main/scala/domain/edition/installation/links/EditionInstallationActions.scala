/*
 * Holds one visit action as display-ready text for an installation edition, with each coded field
 * resolved to its Sandre label and its non-PDF documents attached. The secondary constructor does
 * all the conversion from a VisitActionWithLinks, reading labels through the implicit
 * SandreCodeDao. The companion's Format then serialises the result to and from JSON.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil
import fr.aquasys.daeau.campaign.links.visit.action.VisitActionWithLinks
import fr.aquasys.daeau.campaign.links.visit.action.doc.VisitActionDoc
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

case class EditionInstallationActions(actionId: Option[String] = None,
                                      localisation: Option[String] = None,
                                      interventionTypeId: Option[Long] = None,
                                      interventionTypeName: Option[String] = None,
                                      responsabilityId: Option[Long] = None,
                                      responsabilityName: Option[String] = None,
                                      deadline: Option[String] = None,
                                      comment: Option[String] = None,
                                      category: Option[String] = None,
                                      risk: Option[String] = None,
                                      correctionDate: Option[String] = None,
                                      commentCorrection: Option[String] = None,
                                      equipmentType: Option[String] = None,
                                      docActions: Option[Seq[EditionInstallationActionsDoc]] = None) {

  /**
   * Intervention type and responsibility keep both the raw code and its label. Localisation,
   * category, risk and deadline keep only the label, and deadline goes through the integer lookup
   * variant.
   */
  def this(action: VisitActionWithLinks, installationType: Option[Int])(implicit sandreCodeDao: SandreCodeDao) {
    this (actionId = action.idAction.map(_.toString),
      localisation = EditionInstallationUtil.getSandreLabel("VISITES_ACTIONS.SECTEUR", action.localisation)(sandreCodeDao),
      interventionTypeId = action.interventionType,
      interventionTypeName = EditionInstallationUtil.getSandreLabel("VISITES_ACTIONS.TYPE_INTERVENTION", action.interventionType)(sandreCodeDao),
      responsabilityId = action.responsible,
      responsabilityName = EditionInstallationUtil.getSandreLabel("VISITES_ACTIONS.RESPONSABILITE", action.responsible)(sandreCodeDao),
      deadline = EditionInstallationUtil.getSandreLabelInt("VISITES_ACTIONS.ECHEANCE", action.deadline)(sandreCodeDao),
      comment = action.comment,
      category = EditionInstallationUtil.getSandreLabel("VISITES_ACTIONS.CATEGORIE", action.category)(sandreCodeDao),
      risk = EditionInstallationUtil.getSandreLabel("VISITES_ACTIONS.RISQUE", action.risk)(sandreCodeDao),
      correctionDate = action.correctionDate.map(_.toString("dd/MM/YYY")),
      commentCorrection = action.commentCorrection,
      equipmentType = EditionInstallationUtil.getEquipmentTypeName(sandreCodeDao, installationType, action.equipmentType),
      docActions = action.link_documents match  {
        // pdf documents are left out
        case photos: Some[Seq[VisitActionDoc]] if photos.get.nonEmpty =>
          // A document with no name defaults to ".pdf" and is dropped. The extension is the text
          // after the last dot, so a name without a dot, such as "photo", counts as its own
          // extension and is kept. If every document is a PDF, the result is Some of an empty
          // list, not None.
          Some(photos.get.flatMap(doc => if (doc.docName.getOrElse(".pdf").split("\\.").last != "pdf")
            Some(new EditionInstallationActionsDoc(doc)) else None))
        // None covers both a missing document list and an empty one.
        case _ => None
    })
  }
}

object EditionInstallationActions {
  /**
   * Supplies the implicit Format wherever this class is read from or written to JSON.
   */
  implicit val format: Format[EditionInstallationActions] = Jsonx.formatCaseClass[EditionInstallationActions]
}
