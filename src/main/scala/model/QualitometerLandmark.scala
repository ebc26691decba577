/*
 * Converts a qualitometer height reference between database rows and JSON; each reference covers a
 * date range that stays open when there is no end date.
 */
package model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx.formatCaseClass
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads, Writes}

case class QualitometerLandmark(idQualito: Double, startDate: DateTime, endDate: Option[DateTime], height: Double,
                           origin: Int, comment: Option[String])

object QualitometerLandmark {
  implicit val parser: RowParser[QualitometerLandmark] = {
    // Columns are combined in this order and taken apart in the same order below. Only the end
    // date and comment may be SQL NULL; a NULL in any other column makes the row fail to parse.
    get[Double]("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Double]("hauteur") ~
      get[Int]("origine") ~
      get[Option[String]]("commentaires") map {
      case idQualito ~ startDate ~ endDate ~ height ~ origin ~ comment =>
        QualitometerLandmark(idQualito, startDate, endDate, height, origin, comment)
    }
  }

  /**
   * The writer is built by the Jsonx macro, while the reader comes from Play's own macro.
   */
  implicit val qualitometerAltimetrySystemWrites: Writes[QualitometerLandmark] = formatCaseClass[QualitometerLandmark]
  implicit val qualitometerAltimetrySystemReads: Reads[QualitometerLandmark] = Json.reads[QualitometerLandmark]
}
