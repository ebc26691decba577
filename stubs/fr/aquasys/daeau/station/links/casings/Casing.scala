// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.casings

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A casing of a work (a row of stations_tubages): its depths, the aquifer it reaches and whether it is a strainer. */
case class Casing(startDepth: Option[Double], endDepth: Option[Double], aquiferRoof: Option[Double], aquiferFloor: Option[Double],
                  aquiferCode: Option[Int], strainers: Option[Boolean])

object Casing {
  val parser: RowParser[Casing] = get[Option[Double]]("profdebut") ~ get[Option[Double]]("proffin") ~
    get[Option[Double]]("toitaquifere") ~ get[Option[Double]]("fondaquifere") ~ get[Option[Int]]("codeaquifere") ~
    get[Option[Boolean]]("crepine") map {
    case start ~ end ~ roof ~ floor ~ aquifer ~ strainers => Casing(start, end, roof, floor, aquifer, strainers)
  }
}
