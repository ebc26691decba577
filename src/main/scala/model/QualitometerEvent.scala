/*
 * Turns database rows of qualitometer events into QualitometerEvent values and converts those
 * values to and from JSON. The row parser reads 19 columns, in the same order as the case class
 * fields, and builds one event per row. A separate reader takes only a numeric "id" out of a JSON
 * body.
 */
package model

import anorm.{RowParser, SqlParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime

/**
 * Only code, number and date are required. Each other field is an Option, so a SQL NULL becomes
 * None.
 */
case class QualitometerEvent(
  code: Double,
  number: Double,
  date: DateTime,
  volt: Option[Double],
  comment: Option[String],
  chgtpiles: Option[String],
  graph: Option[String],
  bankExport: Option[String],
  eventType: Option[String],
  problem: Option[String],
  solution: Option[String],
  eventHour: Option[DateTime],
  razstation: Option[String],
  valeurcalee: Option[Double],
  sondeTemperature: Option[Double],
  centralTemperature: Option[Double],
  contactCode: Option[Int],
  ns : Option[Double],
  nc : Option[Double]
)

object QualitometerEvent {

  /**
   * Columns are looked up by name. The parse fails if a column is missing or has the wrong type,
   * or if codequalitometre, numero or dateevenement is NULL.
   */
  val parser: RowParser[QualitometerEvent] = {
    SqlParser.get[Double]("codequalitometre") ~
      SqlParser.get[Double]("numero") ~
      SqlParser.get[DateTime]("dateevenement") ~
      SqlParser.get[Option[Double]]("volt") ~
      SqlParser.get[Option[String]]("commentaires") ~
      SqlParser.get[Option[String]]("chgtpiles") ~
      SqlParser.get[Option[String]]("graphique") ~
      SqlParser.get[Option[String]]("exportbanque") ~
      SqlParser.get[Option[String]]("type") ~
      SqlParser.get[Option[String]]("probleme") ~
      SqlParser.get[Option[String]]("solution") ~
      SqlParser.get[Option[DateTime]]("heureevenement") ~
      SqlParser.get[Option[String]]("razstation") ~
      SqlParser.get[Option[Double]]("valeurcalee") ~
      SqlParser.get[Option[Double]]("temperaturesonde") ~
      SqlParser.get[Option[Double]]("temperaturecentrale") ~
      SqlParser.get[Option[Int]]("codecontact") ~
      SqlParser.get[Option[Double]]("ns") ~
      SqlParser.get[Option[Double]]("nc") map {
      // The `~` pattern binds values by position, so its order must match the chain of columns
      // above.
      case code ~ number ~ date ~ volt ~ comment ~ chgtpiles ~ graph ~ bankExport ~ eventType ~ problem ~ solution ~
        eventHour ~ razstation ~ valeurcalee ~ sondeTemperature ~ centralTemperature ~ contactCode ~ ns ~ nc  =>
        QualitometerEvent(code, number, date, volt, comment, chgtpiles, graph, bankExport, eventType, problem, solution,
          eventHour, razstation, valeurcalee, sondeTemperature, centralTemperature, contactCode, ns, nc)
    }
  }

  /**
   * Reads only the "id" field, as a Double, so {"id": 12} gives 12.0.
   */
  val codeStationRead: Reads[Double] = (JsPath \ "id").read[Double]

  /**
   * Json.format derives both Reads and Writes. It needs an implicit DateTime Format in scope for
   * date and eventHour.
   */
  implicit val qualitometerEventWrites = Json.format[QualitometerEvent]
}
