// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.matrix.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A matrix of indicator values (mid) on a territory (tid). */
case class MatricesOutput(mid: Int, tid: Int)

object MatricesOutput {
  val parser: RowParser[MatricesOutput] = get[Int]("mid") ~ get[Int]("tid") map { case mid ~ tid => MatricesOutput(mid, tid) }
}
