// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.matrix.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** An indicator (iid) that a matrix holds values of. */
case class MatricesIndicateurs(mid: Int, iid: Int)

object MatricesIndicateurs {
  val parser: RowParser[MatricesIndicateurs] = get[Int]("mid") ~ get[Int]("iid") map { case mid ~ iid => MatricesIndicateurs(mid, iid) }
}
