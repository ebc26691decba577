// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A piezometer of piezometres, light: its id (codepiezometre), code (codebss), name, coordinates, projection and town code. */
case class PiezometerLight(id: Double, code: String, name: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int],
                           townCode: Option[String])

object PiezometerLight {
  val parser: RowParser[PiezometerLight] = get[Double]("codepiezometre") ~ get[Option[String]]("codebss") ~
    get[Option[String]]("nom") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
    get[Option[String]]("codecommune") map {
    case id ~ code ~ name ~ x ~ y ~ projection ~ townCode => PiezometerLight(id, code.getOrElse(""), name, x, y, projection, townCode)
  }
}
