// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.matrix.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The value of an indicator for a crop (cid) grown with a driving mode (mcid) in a zone (zid). */
case class MatricesIndicateursValues(mid: Int, iid: Int, zid: Int, cid: Int, mcid: Int, value: Option[Double] = None)

object MatricesIndicateursValues {
  val parser: RowParser[MatricesIndicateursValues] = get[Int]("mid") ~ get[Int]("iid") ~ get[Int]("zid") ~ get[Int]("cid") ~
    get[Int]("mcid") ~ get[Option[Double]]("valeur") map {
    case mid ~ iid ~ zid ~ cid ~ mcid ~ value => MatricesIndicateursValues(mid, iid, zid, cid, mcid, value)
  }
}
