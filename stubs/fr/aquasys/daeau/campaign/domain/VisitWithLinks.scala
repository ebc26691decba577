// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.campaign.links.visit.action.VisitActionWithLinks
import fr.aquasys.daeau.cms.domain.survey.answer.CmsAnswerWithLinks
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerWithLinks
import org.joda.time.DateTime

/**
 * The visit of an installation in a campaign (a row of campagnes_visites), with the campaign's type, the actions decided,
 * and the answers and dangers noted on the form (the CMS survey idSurvey).
 */
case class VisitWithLinks(idVisit: Long, idCampaign: Long, statusVisit: Option[Long], visitDate: Option[DateTime],
                          campaignType: Option[Long], technicianLogin: Option[String], otherTechnicians: Option[String],
                          participants: Option[String], comments: Option[String], idSurvey: Option[Long],
                          link_actions: Option[Seq[VisitActionWithLinks]] = None,
                          link_answers: Option[Seq[CmsAnswerWithLinks]] = None,
                          link_dangers: Option[Seq[CmsDangerWithLinks]] = None)

object VisitWithLinks {
  val parser: RowParser[VisitWithLinks] = get[Long]("idvisite") ~ get[Long]("codecampagne") ~ get[Option[Long]]("statut") ~
    get[Option[DateTime]]("datevisite") ~ get[Option[Long]]("typecampagne") ~ get[Option[String]]("logintechnicien") ~
    get[Option[String]]("autrestechniciens") ~ get[Option[String]]("participants") ~ get[Option[String]]("commentaire") ~
    get[Option[Long]]("idcms") map {
    case idVisit ~ idCampaign ~ status ~ date ~ campaignType ~ technician ~ others ~ participants ~ comments ~ idSurvey =>
      VisitWithLinks(idVisit, idCampaign, status, date, campaignType, technician, others, participants, comments, idSurvey)
  }
}
