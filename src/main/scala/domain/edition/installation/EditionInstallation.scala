/*
 * Builds a flat, JSON-serializable record describing one installation for an edition document,
 * optionally tied to a campaign visit. Two auxiliary constructors fill it from an
 * InstallationWithLinks: one also takes a VisitWithLinks and copies its dates, technicians,
 * comments and actions, while the other takes only a campaign code and leaves the visit fields
 * empty. Both resolve the status label through getSandreLabel with the implicit SandreCodeDao and
 * turn each installation link list into edition link rows. The companion object supplies the Play
 * JSON Format used to read and write the record.
 */
package domain.edition.installation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.links._
import domain.edition.installation.util.EditionInstallationUtil._
import fr.aquasys.daeau.campaign.domain.VisitWithLinks
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

/**
 * Every field is an Option defaulting to None, so the primary constructor can build a partial
 * record. Callers pass names and labels already resolved, while codes are copied from the source
 * entities. The link_ fields hold the edition row types from the links package.
 */
case class EditionInstallation(
  installationCode: Option[Int] = None,
  installationName: Option[String] = None,
  editionStatus: Option[String] = None,
  installationTypeCode: Option[Int] = None,
  installationTypeName: Option[String] = None,
  installationNumber: Option[String] = None,
  campaignCode: Option[Long] = None,
  campaignName: Option[String] = None,
  visitCode: Option[Long] = None,
  visitDate: Option[String] = None,
  campaignTypeCode: Option[Long] = None,
  campaignTypeName: Option[String] = None,
  operatorCode: Option[Long] = None,
  operatorName: Option[String] = None,
  technicians: Option[String] = None,
  otherTechnicians: Option[String] = None,
  participants: Option[String] = None,
  ctName: Option[String] = None,
  entityName: Option[String] = None,
  cityName: Option[String] = None,
  inseeCode: Option[String] = None,
  localisation: Option[String] = None,
  cadastre: Option[String] = None,
  startDate: Option[String] = None,
  property: Option[String] = None,
  visitComment: Option[String] = None,
  link_actions: Option[Seq[EditionInstallationActions]] = None,
  link_access_site: Option[Seq[EditionAccessSite]] = None,
  link_access_point: Option[Seq[EditionAccessCasing]] = None,
  link_elec_and_com: Option[Seq[EditionElecComs]] = None,
  link_security: Option[Seq[EditionStaffSafety]] = None,
  link_paragraphs: Option[Seq[EditionParagraph]] = None,
) {

  // Empty or missing installation links are replaced by a single default entry
  def this(
    installation: InstallationWithLinks, installationTypeName: Option[String],
    visit: VisitWithLinks, campaignName: Option[String],
    campaignTypeName: Option[String], installationOperatorName: Option[String],
    installationTechnicalCenterName: Option[String],
    installationEntityName: Option[String], installationCityName: Option[String],
    link_paragraphs: Option[Seq[EditionParagraph]])
    (implicit sandreCodeDao: SandreCodeDao, installationDao: InstallationDao, contributorsDao: ContributorsDao) =
    // A visit without a status is labelled as status 0 under VISITES.STATUT. The cadastre uses
    // only the first geo link, formatted as section-parcel with missing parts as empty strings:
    // section AB with no parcel gives "AB-", and a missing or empty geo list gives Some("").
    // Unlike the other links, empty or missing visit actions stay None instead of getting a
    // default row, and each action is built with the installation type.
    this(
      installationCode = installation.id,
      installationName = installation.name,
      editionStatus = getSandreLabel("VISITES.STATUT", Some(visit.statusVisit.getOrElse(0L))),
      installationTypeCode = installation.installationType,
      installationTypeName = installationTypeName,
      installationNumber = installation.code,
      campaignCode = Some(visit.idCampaign),
      campaignName = campaignName,
      visitCode = Some(visit.idVisit),
      visitDate = visit.visitDate.map(_.toString("dd/MM/YYYY")),
      campaignTypeCode = visit.campaignType,
      campaignTypeName = campaignTypeName,
      operatorCode = installation.managementCode,
      operatorName = installationOperatorName,
      technicians = visit.technicianLogin,
      otherTechnicians = visit.otherTechnicians,
      participants = visit.participants,
      ctName = installationTechnicalCenterName,
      entityName = installationEntityName,
      cityName = installationCityName,
      inseeCode = installation.townCode,
      localisation = installation.location,
      cadastre = installation.link_geo.filter(_.nonEmpty).map(geos =>
        geos.map(g => Some(g.section.getOrElse("") + "-" + g.parcel.getOrElse(""))
      ).head).getOrElse(Some("")),
      startDate = installation.creationDate.map(_.toString("dd/MM/YYY")),
      property = None,
      visitComment = visit.comments,
      link_actions = visit.link_actions.filter(_.nonEmpty).map(_.map(new EditionInstallationActions(_, installation.installationType))),
      link_access_site = Some(installation.link_accessSites.filter(_.nonEmpty).map(_.map(new EditionAccessSite(_, installation.link_keyPossessors))).getOrElse(Seq(new EditionAccessSite()))),
      link_access_point = Some(installation.link_accessCasings.filter(_.nonEmpty).map(_.map(new EditionAccessCasing(_))).getOrElse(Seq(new EditionAccessCasing()))),
      link_elec_and_com = Some(installation.link_elecComs.filter(_.nonEmpty).map(_.map(new EditionElecComs(_))).getOrElse(Seq(new EditionElecComs()))),
      link_security = Some(installation.link_staffSafeties.filter(_.nonEmpty).map(_.map(new EditionStaffSafety(_))).getOrElse(Seq(new EditionStaffSafety()))),
      link_paragraphs = link_paragraphs
    )

  /**
   * Builds the record for an installation in a campaign that has no visit yet, so unlike the visit
   * constructor it needs no implicit InstallationDao.
   */
  def this(
    installation: InstallationWithLinks, installationTypeName: Option[String],
    campaignCode: Long, campaignName: Option[String],
    campaignTypeName: Option[String], installationOperatorName: Option[String],
    installationTechnicalCenterName: Option[String], installationEntityName: Option[String],
    installationCityName: Option[String])
   (implicit sandreCodeDao: SandreCodeDao, contributorsDao: ContributorsDao) =
    // The status is always the label for code 0, and the visit, technician and date fields stay
    // None. campaignTypeCode is None even though campaignTypeName is kept. Property is Some("")
    // here but None in the visit constructor, and link_actions and link_paragraphs are None. The
    // cadastre and the four installation link lists are derived the same way as in the visit
    // constructor.
    this(
      installationCode = installation.id,
      installationName = installation.name,
      editionStatus = getSandreLabel("VISITES.STATUT", Some(0L)),
      installationTypeCode = installation.installationType,
      installationTypeName = installationTypeName,
      installationNumber = installation.code,
      campaignCode = Some(campaignCode),
      campaignName = campaignName,
      visitCode = None,
      visitDate = None,
      campaignTypeCode = None,
      campaignTypeName = campaignTypeName,
      operatorCode = installation.managementCode,
      operatorName = installationOperatorName,
      technicians = None,
      otherTechnicians = None,
      participants = None,
      ctName = installationTechnicalCenterName,
      entityName = installationEntityName,
      cityName = installationCityName,
      inseeCode = installation.townCode,
      localisation = installation.location,
      cadastre = installation.link_geo.filter(_.nonEmpty).map(geo =>
        geo.map(g => Some(g.section.getOrElse("") + "-" + g.parcel.getOrElse(""))
      ).head).getOrElse(Some("")),
      startDate = None,
      property = Some(""),
      visitComment = None,
      link_actions = None,
      link_access_site = Some(installation.link_accessSites.filter(_.nonEmpty).map(_.map(new EditionAccessSite(_, installation.link_keyPossessors))).getOrElse(Seq(new EditionAccessSite()))),
      link_access_point = Some(installation.link_accessCasings.filter(_.nonEmpty).map(_.map(new EditionAccessCasing(_))).getOrElse(Seq(new EditionAccessCasing()))),
      link_elec_and_com = Some(installation.link_elecComs.filter(_.nonEmpty).map(_.map(new EditionElecComs(_))).getOrElse(Seq(new EditionElecComs()))),
      link_security = Some(installation.link_staffSafeties.filter(_.nonEmpty).map(_.map(new EditionStaffSafety(_))).getOrElse(Seq(new EditionStaffSafety()))),
      link_paragraphs = None
    )
}

object EditionInstallation {
  /**
   * Jsonx.formatCaseClass derives both Reads and Writes for all 32 fields. Play's own Json.format
   * macro only handles case classes of at most 22 fields in Scala 2.
   */
  implicit val format: Format[EditionInstallation] = Jsonx.formatCaseClass[EditionInstallation]
}
