// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A result of a scenario for a crop (cid) grown with a driving mode (mcid) in a zone (zid); typeValeur -4 is the surface (ha, -999 when none). */
case class ResultValue(zid: Int, cid: Int, mcid: Int, typeValeur: Int, surface: Double)

object ResultValue {
  val parser: RowParser[ResultValue] = get[Int]("zid") ~ get[Int]("cid") ~ get[Int]("mcid") ~ get[Int]("typevaleur") ~
    get[Double]("surface") map {
    case zid ~ cid ~ mcid ~ typeValeur ~ surface => ResultValue(zid, cid, mcid, typeValeur, surface)
  }
}
