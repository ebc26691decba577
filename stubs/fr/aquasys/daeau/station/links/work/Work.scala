// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.work

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The work of a station (a row of stations_ouvrages): the station and sensor types, its depths and diameters. */
case class Work(stationType: Option[String], sensorType: Option[String], phone: Option[String], serialNumber: Option[String], workDepth: Option[Double], sensorDepth: Option[Double], internalDiameter: Option[Double], externalDiameter: Option[Double], comment: Option[String])

object Work {
  val parser: RowParser[Work] = get[Option[String]]("typeouvrage") ~ get[Option[String]]("typecapteur") ~ get[Option[String]]("telephone") ~
    get[Option[String]]("numeroserie") ~ get[Option[Double]]("profondeur") ~ get[Option[Double]]("profondeurcapteur") ~
    get[Option[Double]]("diametreinterne") ~ get[Option[Double]]("diametreexterne") ~ get[Option[String]]("commentaire") map {
    case stationType ~ sensorType ~ phone ~ serial ~ depth ~ sensorDepth ~ internal ~ external ~ comment =>
      Work(stationType, sensorType, phone, serial, depth, sensorDepth, internal, external, comment)
  }
}
