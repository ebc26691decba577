// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.sensor.assignment

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** The assignment of a sensor to a station (a row of mat_capteurs_situations) from situationDate to situationEndDate. */
case class SensorAssignment(idSensor: Int, situationDate: Option[DateTime], situationEndDate: Option[DateTime])

object SensorAssignment {
  val parser: RowParser[SensorAssignment] = get[Int]("idcapteur") ~ get[Option[DateTime]]("datesituation") ~
    get[Option[DateTime]]("datefinsituation") map { case id ~ start ~ end => SensorAssignment(id, start, end) }
}
