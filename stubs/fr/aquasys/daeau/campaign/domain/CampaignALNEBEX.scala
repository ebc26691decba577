// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.domain

import anorm.RowParser
import anorm.SqlParser.get

/** A campaign as an ALNEBEX exchange uses it: its request type (TypeDemande of COM_LABO: 1 samples, 2 analyses, 3 both). */
case class CampaignALNEBEX(requestType: Option[String])

object CampaignALNEBEX {
  val parser: RowParser[CampaignALNEBEX] = get[Option[String]]("typedemande") map CampaignALNEBEX.apply
}
