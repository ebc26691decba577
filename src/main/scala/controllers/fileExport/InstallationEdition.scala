package controllers.fileExport

import javax.inject.Inject

import anorm._
import anorm.SqlParser._
import domain.edition.installation.EditionInstallation
import domain.edition.installation.links.EditionParagraph
import domain.edition.installation.util.EditionInstallationUtil
import fr.aquasys.daeau.campaign.domain.VisitWithLinks
import fr.aquasys.daeau.campaign.itf.CampaignDao
import fr.aquasys.daeau.cms.itf.CmsDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.db.Database

class InstallationEdition @Inject() (
  implicit database: Database, installationDao: InstallationDao, campaignDao: CampaignDao, cmsDao: CmsDao,
  sandreCodeDao: SandreCodeDao, contributorsDao: ContributorsDao
) {

  /**
    * Build the edition of the visit of an installation in a campaign
    * @param campaignCode campaign of the visit
    * @param idInstallation visited installation
    * @param user login of the user who asks for the edition
    * @return the edition and the target pdf file name. Without a visit in the campaign, the edition is the empty form
    *         of the installation.
    */
  def getExportInstallationVisit(campaignCode: Long, idInstallation: Int, user: String): (EditionInstallation, String) = {
    val installation = installationDao.getWithLinks(idInstallation)
      .getOrElse(throw new Exception("Installation not found : " + idInstallation))
    val campaign = campaignDao.get(campaignCode.toInt, user)
    val campaignTypeName = EditionInstallationUtil.getSandreLabel("CAMPAGNES.TYPE", campaign.flatMap(_.campaignType))
    // The operator is the installation's management unit and the technical center its sub unit; the entity is the
    // contributor linked to the installation today.
    val (typeName, operatorName, technicalCenterName, entityName, cityName) = database.withConnection { implicit c =>
      SQL"""select t.libelle typeName, uge.nom operatorName, sous_uge.nom technicalCenterName, intervenant.nom entityName,
                   com.nom cityName
            from aep_installations i
                     left join aep_installations_types t on (t.typeinstallation = i.typeinstallation)
                     left join aep_uge uge on (uge.codeuge = i.codeuge)
                     left join aep_uge sous_uge on (sous_uge.codeuge = i.codesousuge)
                     left join communes com on (com.codecommune = i.codecommune)
                     left join lien_installations_intervenants lii on (lii.codeinstallation = i.codeinstallation AND
                        (lii.datedebut is null OR lii.datedebut <= now()) AND (lii.datefin is null OR lii.datefin >= now()))
                     left join intervenants intervenant on (intervenant.codeintervenant = lii.codeintervenant)
            where i.codeinstallation = $idInstallation
            order by lii.datedebut desc nulls last
            limit 1""".as((get[Option[String]]("typeName") ~ get[Option[String]]("operatorName") ~
        get[Option[String]]("technicalCenterName") ~ get[Option[String]]("entityName") ~ get[Option[String]]("cityName") map {
        case typeName ~ operator ~ technicalCenter ~ entity ~ city => (typeName, operator, technicalCenter, entity, city)
      }).single)
    }

    val edition = campaignDao.getVisitWithLinks(campaignCode, idInstallation) match {
      case Some(visit) =>
        new EditionInstallation(installation, typeName, visit, campaign.flatMap(_.name), campaignTypeName, operatorName,
          technicalCenterName, entityName, cityName, visit.idSurvey.map(getParagraphs(_, visit)))
      case None =>
        new EditionInstallation(installation, typeName, campaignCode, campaign.flatMap(_.name), campaignTypeName,
          operatorName, technicalCenterName, entityName, cityName)
    }
    // Installation 12 in campaign 3 gives "visite_12_3.pdf".
    (edition, "visite_" + idInstallation + "_" + campaignCode + ".pdf")
  }

  /**
    * Every paragraph of the survey with the visit's answers to its questions. The dangers of a paragraph that are linked
    * to none of its questions follow it, in a paragraph of their own.
    */
  def getParagraphs(idSurvey: Long, visit: VisitWithLinks): Seq[EditionParagraph] =
    cmsDao.getParagraphsWithLinks(idSurvey).flatMap(paragraph => {
      val questions = paragraph.link_questions.getOrElse(Seq())
      val otherDangers = visit.link_dangers.getOrElse(Seq()).filter(danger =>
        danger.idLinkedParagraph == paragraph.idParagraph && !questions.exists(_.idQuestion == danger.idLinkedQuestion))
      new EditionParagraph(paragraph, visit) +: (if (otherDangers.nonEmpty) Seq(new EditionParagraph(paragraph, otherDangers)) else Nil)
    })
}
