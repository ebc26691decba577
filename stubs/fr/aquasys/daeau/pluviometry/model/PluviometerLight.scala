// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.pluviometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A pluviometer of pluviometres, light: its id (codepluviometre), code, name, coordinates, projection and town code. */
case class PluviometerLight(id: Double, code: Option[String], name: Option[String], x: Option[Double], y: Option[Double], projectionType: Option[Int],
                            townCode: Option[String])

object PluviometerLight {
  val parser: RowParser[PluviometerLight] = get[Double]("codepluviometre") ~ get[Option[String]]("code") ~
    get[Option[String]]("nom") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
    get[Option[String]]("codecommune") map {
    case id ~ code ~ name ~ x ~ y ~ projection ~ townCode => PluviometerLight(id, code, name, x, y, projection, townCode)
  }
}
