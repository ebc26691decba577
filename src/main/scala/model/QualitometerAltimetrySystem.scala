/*
 * Turns a database row about a qualitometer's altitude over a period into a case class, and
 * converts that class to and from JSON. The anorm parser reads columns by name, and the implicit
 * Writes and Reads let one class serve both query results and JSON.
 */
package model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class QualitometerAltimetrySystem(
  idQualito                                 : Double,
  natureCode                                : Int,
  startDate                                 : DateTime,
  endDate                                   : Option[DateTime],
  altitude                                  : Double,
  altimetrySystem                           : Option[Int],
  productionMode                            : Option[Int],
  comment                                   : Option[String]
)

object QualitometerAltimetrySystem {
  import anorm.SqlParser.get
  import anorm.~

  /**
   * Option columns turn SQL NULL into None. A NULL in any non-Option column makes the row fail to
   * parse.
   */
  implicit val parser = {
      get[Double]("codequalitometre") ~
        get[Int]("codenature") ~
        get[DateTime]("datedebut") ~
        get[Option[DateTime]]("datefin") ~
        get[Double]("altitude") ~
        get[Option[Int]]("systemealtimetrique") ~
        get[Option[Int]]("modeobtention") ~
        get[Option[String]]("commentaire") map {
      // The ~ pattern binds values by position, so its order must match the order of the column
      // reads above.
      case idQualito ~ natureCode ~ startDate ~ endDate ~ altitude ~ altimetrySystem
          ~ productionMode ~ comment =>
        QualitometerAltimetrySystem(
          idQualito, natureCode, startDate, endDate, altitude, altimetrySystem,
          productionMode, comment)
    }
  }

  /**
   * Declared as Writes only, so reading comes from the macro-derived Reads below.
   */
  implicit val qualitometerAltimetrySystemWrites: Writes[QualitometerAltimetrySystem] = Jsonx.formatCaseClass[QualitometerAltimetrySystem]
  implicit val qualitometerAltimetrySystemReads = Json.reads[QualitometerAltimetrySystem]
}
