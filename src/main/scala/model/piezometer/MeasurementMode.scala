/*
 * Holds one measurement setup read from a database row: method and periodicity codes with labels,
 * a start and optional end date, a comment and a water depth; the companion's Anorm parser builds
 * it and its Play JSON writer serialises it.
 */
package model.piezometer

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/**
 * Json.writes uses these field names as JSON keys and leaves out fields that are None.
 */
case class MeasurementMode(method: Option[Int], methodLabel: Option[String], periodicity: Option[Int],
                          periodicityLabel: Option[String], startDate: DateTime, endDate: Option[DateTime],
                          comment: Option[String], waterDepth: Option[Double])

/**
  * Measuring mode companion object.
  */
object MeasurementMode {

  // Anorm row parser
  val parser = {
    // Columns are matched by position in the pattern below: "commentaire" fills periodicityLabel,
    // "commentaires" fills comment. Only "datedebut" is non-optional, so a null start date makes
    // the row fail to parse.
    get[Option[Int]]("methode") ~
    get[Option[String]]("libelle") ~
    get[Option[Int]]("periodicite") ~
    get[Option[String]]("commentaire") ~
    get[DateTime]("datedebut") ~
    get[Option[DateTime]]("datefin") ~
    get[Option[String]]("commentaires") ~
    get[Option[Double]]("profondeurnappe") map {
      case method ~ methodLabel ~ periodicity ~ periodicityLabel ~ startDate ~ endDate ~ comment ~ waterDepth =>
        MeasurementMode(method, methodLabel, periodicity, periodicityLabel, startDate, endDate, comment, waterDepth)
    }
  }

  // JSON serialization rule
  implicit val MeasurementModeWrites: Writes[MeasurementMode] = Json.writes[MeasurementMode]
}
