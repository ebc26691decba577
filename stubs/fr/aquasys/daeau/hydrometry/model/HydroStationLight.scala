// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.hydrometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A hydrometric station of stations_hydro, light: its id (codestation), code (codehydro), name, coordinates, projection and town code. */
case class HydroStationLight(id: Double, code: Option[String], name: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int],
                             townCode: Option[String])

object HydroStationLight {
  val parser: RowParser[HydroStationLight] = get[Double]("codestation") ~ get[Option[String]]("codehydro") ~
    get[Option[String]]("nom") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
    get[Option[String]]("codecommune") map {
    case id ~ code ~ name ~ x ~ y ~ projection ~ townCode => HydroStationLight(id, code, name, x, y, projection, townCode)
  }
}
