// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.{Campaign, CampaignALNEBEX, VisitWithLinks}
import fr.aquasys.daeau.campaign.links.visit.action.VisitActionWithLinks
import fr.aquasys.daeau.campaign.links.visit.action.doc.VisitActionDoc
import fr.aquasys.daeau.cms.domain.survey.answer.{CmsAnswerDoc, CmsAnswerWithLinks}
import fr.aquasys.daeau.cms.domain.survey.danger.{CmsDangerDoc, CmsDangerWithLinks}
import fr.aquasys.daeau.referentials.parameter.domain.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.domain.SupportALNEBEX
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {
  /** The campaign; the login of the user who asks is taken but not checked in this stand-in. */
  def get(id: Int, user: String): Option[Campaign]

  /** The visit of the installation in the campaign (the latest when there are several), with its actions, answers and dangers. */
  def getVisitWithLinks(idCampaign: Long, idInstallation: Int): Option[VisitWithLinks]

  /** The campaign (campagnes) of that id, with its ALNEBEX request type (campagnes_alnebex). */
  def getALNEBEX(id: Int): Option[CampaignALNEBEX]

  /** The campaign's parameters (campagnes_parametres) that have a support, fraction, unit and place (campagnes_parametres_alnebex). */
  def getParametersALNEBEX(id: Int): Seq[ParameterALNEBEX]

  /** The supports (analyses_supports) of the campaign's parameters. */
  def getSupportsALNEBEX(id: Int): Seq[SupportALNEBEX]
}

class AnormCampaignDao @Inject()(database: Database) extends CampaignDao {
  def get(id: Int, user: String): Option[Campaign] = database.withConnection { implicit c =>
    SQL"SELECT codecampagne, nom, typecampagne FROM campagnes WHERE codecampagne = $id".as(Campaign.parser.singleOpt)
  }

  def getVisitWithLinks(idCampaign: Long, idInstallation: Int): Option[VisitWithLinks] = database.withConnection { implicit c =>
    SQL"""SELECT v.*, c.typecampagne FROM campagnes_visites v LEFT JOIN campagnes c ON c.codecampagne = v.codecampagne
          WHERE v.codecampagne = $idCampaign AND v.codeinstallation = $idInstallation
          ORDER BY v.datevisite DESC NULLS LAST, v.idvisite DESC LIMIT 1""".as(VisitWithLinks.parser.singleOpt).map { visit =>
      val id = visit.idVisit
      val actions = SQL"SELECT * FROM campagnes_visites_actions WHERE idvisite = $id ORDER BY idaction"
        .as(VisitActionWithLinks.parser.*).map(action => action.copy(link_documents = Some(
          SQL"SELECT * FROM campagnes_visites_actions_documents WHERE idvisite = $id AND idaction = ${action.idAction}"
            .as(VisitActionDoc.parser.*))))
      val answers = SQL"SELECT * FROM cms_reponses WHERE idvisite = $id ORDER BY idparagraphe, idquestion"
        .as(CmsAnswerWithLinks.parser.*).map(answer => answer.copy(link_documents = Some(
          SQL"""SELECT * FROM cms_reponses_documents WHERE idvisite = $id AND idparagraphe = ${answer.idParagraph}
                AND idquestion = ${answer.idQuestion}""".as(CmsAnswerDoc.parser.*))))
      val dangers = SQL"SELECT * FROM cms_dangers WHERE idvisite = $id ORDER BY iddanger"
        .as(CmsDangerWithLinks.parser.*).map(danger => danger.copy(link_documents = Some(
          SQL"SELECT * FROM cms_dangers_documents WHERE iddanger = ${danger.idDanger}".as(CmsDangerDoc.parser.*))))
      visit.copy(link_actions = Some(actions), link_answers = Some(answers), link_dangers = Some(dangers))
    }
  }

  def getALNEBEX(id: Int): Option[CampaignALNEBEX] = database.withConnection { implicit c =>
    SQL"""SELECT ca.typedemande FROM campagnes c LEFT JOIN campagnes_alnebex ca ON ca.codecampagne = c.codecampagne
          WHERE c.codecampagne = $id LIMIT 1""".as(CampaignALNEBEX.parser.singleOpt)
  }

  def getParametersALNEBEX(id: Int): Seq[ParameterALNEBEX] = database.withConnection { implicit c =>
    SQL"""SELECT cp.codeparametre, coalesce(ap.nom, '') nomparametre, cpa.codesupport, cpa.codelieu,
            coalesce(cpa.codefraction, '') codefraction, coalesce(af.nom, '') nomfraction,
            coalesce(cpa.codeunite, '') codeunite, coalesce(au.nom, '') nomunite, coalesce(au.symbole, '') symboleunite
          FROM campagnes_parametres cp
            JOIN campagnes_parametres_alnebex cpa ON cpa.codecampagne = cp.codecampagne AND cpa.codeparametre = cp.codeparametre
            LEFT JOIN analyses_parametres ap ON ap.code = cp.codeparametre
            LEFT JOIN analyses_fractions af ON af.code = cpa.codefraction
            LEFT JOIN analyses_unites au ON au.code = cpa.codeunite
          WHERE cp.codecampagne = $id AND cpa.codesupport IS NOT NULL
          ORDER BY cp.codeparametre, cpa.codesupport""".as(ParameterALNEBEX.parser.*)
  }

  def getSupportsALNEBEX(id: Int): Seq[SupportALNEBEX] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT s.code, s.nom FROM analyses_supports s
          WHERE s.code IN (SELECT cpa.codesupport FROM campagnes_parametres cp
            JOIN campagnes_parametres_alnebex cpa ON cpa.codecampagne = cp.codecampagne AND cpa.codeparametre = cp.codeparametre
            WHERE cp.codecampagne = $id)
          ORDER BY s.code""".as(SupportALNEBEX.parser.*)
  }
}
