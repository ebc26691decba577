// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A campaign: a row of campagnes; campaignType is a Sandre code (CAMPAGNES.TYPE). */
case class Campaign(id: Long, name: Option[String], campaignType: Option[Long])

object Campaign {
  val parser: RowParser[Campaign] = get[Long]("codecampagne") ~ get[Option[String]]("nom") ~ get[Option[Long]]("typecampagne") map {
    case id ~ name ~ campaignType => Campaign(id, name, campaignType)
  }
}
