// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of qualitometres: its id (codequalitometre), code (codebss), coordinates and projection (typeprojection). */
case class Qualitometer(id: Double, code: String, x: Option[Double], y: Option[Double], projection: Option[Double])

object Qualitometer {
  val parser: RowParser[Qualitometer] = get[Double]("codequalitometre") ~ get[String]("codebss") ~ get[Option[Double]]("x") ~
    get[Option[Double]]("y") ~ get[Option[Double]]("typeprojection") map {
    case id ~ code ~ x ~ y ~ projection => Qualitometer(id, code, x, y, projection)
  }
}
