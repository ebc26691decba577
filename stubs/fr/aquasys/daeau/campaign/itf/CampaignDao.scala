// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.campaign.domain.CampaignALNEBEX
import fr.aquasys.daeau.referentials.parameter.domain.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.domain.SupportALNEBEX
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {
  /** The campaign (campagnes) of that id, with its ALNEBEX request type (campagnes_alnebex). */
  def getALNEBEX(id: Int): Option[CampaignALNEBEX]

  /** The campaign's parameters (campagnes_parametres) that have a support, fraction, unit and place (campagnes_parametres_alnebex). */
  def getParametersALNEBEX(id: Int): Seq[ParameterALNEBEX]

  /** The supports (analyses_supports) of the campaign's parameters. */
  def getSupportsALNEBEX(id: Int): Seq[SupportALNEBEX]
}

class AnormCampaignDao @Inject()(database: Database) extends CampaignDao {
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
