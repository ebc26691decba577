// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.aquifer

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** An aquifer (aquiferes) that a station reaches. */
case class AquiferLink(aquiferCode: Option[Int], comment: Option[String])

object AquiferLink {
  val parser: RowParser[AquiferLink] = get[Option[Int]]("codeaquifere") ~ get[Option[String]]("commentaire") map {
    case aquifer ~ comment => AquiferLink(aquifer, comment)
  }
}
