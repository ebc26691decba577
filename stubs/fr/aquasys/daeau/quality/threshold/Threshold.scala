// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A threshold list (a row of seuils): its code (codeseuil) and name (nom). */
case class Threshold(code: Int, name: String)

object Threshold {
  val parser: RowParser[Threshold] = get[Int]("codeseuil") ~ get[String]("nom") map {
    case code ~ name => Threshold(code, name)
  }
}
