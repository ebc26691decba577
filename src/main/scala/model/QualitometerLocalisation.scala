/*
 * Turns a database row of station coordinates into a QualitometerLocalisation and writes it as
 * JSON, while codeStationRead reads only a numeric id from incoming JSON.
 */
package model

import anorm.{RowParser, SqlParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class QualitometerLocalisation(code: Double,
                                  projection: Double,
                                  x: Double,
                                  y: Double,
                                  z: Double,
                                  precision: Option[Double])

object QualitometerLocalisation {
  val parser: RowParser[QualitometerLocalisation] = {
    // Columns are read by name, so the query must return non-null codequalitometre,
    // codeprojection, x, y and z; only a null precision is allowed and becomes None.
    SqlParser.get[Double]("codequalitometre") ~
      SqlParser.get[Double]("codeprojection") ~
      SqlParser.get[Double]("x") ~
      SqlParser.get[Double]("y") ~
      SqlParser.get[Double]("z") ~
      SqlParser.get[Option[Double]]("precision") map {
      case code ~ projection ~ x ~ y ~ z ~ precision =>
        new QualitometerLocalisation(code, projection, x, y, z, precision)
    }
  }

  /**
   * Fails the JsResult when id is missing or not a number.
   */
  val codeStationRead: Reads[Double] = (JsPath \ "id").read[Double]

  implicit val localisationWrites: Writes[QualitometerLocalisation] = Json.writes[QualitometerLocalisation]
}
