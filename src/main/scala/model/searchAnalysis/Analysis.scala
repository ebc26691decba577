/*
 * Maps database rows to Analysis records and those records to JSON. The Anorm parser reads fifteen
 * named columns and builds one Analysis per row, which the Play Writes then serializes field by
 * field.
 */
package model.searchAnalysis

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class Analysis (id: Double,
                     sample: Double,
                     qualitometer: Double,
                     dateStart: Option[DateTime],
                     measure: Option[Double],
                     laboratory: Option[String],
                     parameter: Option[String],
                     unit: Option[String],
                     qualification: Option[String],
                     remarkCode: Option[String],
                     quantificationLimit: Option[Double],
                     fractionCode: Option[String],
                     laboratoryId: Option[Double],
                     producerId: Option[Double],
                     codeMethod: Option[String] = None)

object Analysis {

  /**
   * Json.writes derives the writer from the case-class fields, using each field name as the JSON
   * key and, by Play's default, leaving out None fields.
   */
  implicit val operationWrites: Writes[Analysis] = Json.writes[Analysis]

  val parser = {
    // A plain get fails the row when its column is NULL or absent, while each Option get turns
    // NULL into None.
    get[Double]("numanalyse") ~
      get[Double]("numprelevement") ~
      get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("numlabo") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("codequalification") ~
      get[Option[String]]("coderemarque") ~
      get[Option[Double]]("limitequantification") ~
      get[Option[String]]("codefraction") ~
      get[Option[Double]]("codelabo") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[String]]("codemethode") map {
      // The pattern binds by position, so its order must match the chain above; swapping two
      // same-typed columns would still compile but mis-assign them.
      case id ~ sample ~ qualitometer ~ dateStart ~ measure ~ laboratory ~ parameter ~ unit ~ qualification ~ remarkCode ~ quantificationLimit ~ fractionCode ~ laboratoryId ~ producerId ~ codeMethod =>
        Analysis(id, sample, qualitometer, dateStart, measure, laboratory, parameter, unit, qualification, remarkCode, quantificationLimit, fractionCode, laboratoryId, producerId, codeMethod)
    }
  }

}
