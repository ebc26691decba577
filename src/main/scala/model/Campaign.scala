/*
 * Turns database rows into Campaign values through an Anorm row parser and writes them to JSON
 * with a macro-built writer. A separate reader takes only the "id" field of a JSON object, as a
 * Double.
 */
package model

import anorm.SqlParser._
import anorm.~
import anorm.RowParser
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class Campaign(id: Float = 0, libelle: String, campaignType: Int,
                    beginningApplication: String, endingApplication: String)

object Campaign {

  val parser: RowParser[Campaign] = {
    get[Float]("codecampagne") ~
      get[String]("libelle") ~
      get[Int]("typecampagne") ~
      get[String]("datedebutapplication") ~
      get[String]("datefinapplication") map {
      case id ~ libelle ~ campaignType ~ beginningApplication ~ endingApplication =>
        Campaign(id, libelle, campaignType, beginningApplication, endingApplication)
    }
  }

  implicit val campaignWrites: Writes[Campaign] = Json.writes[Campaign]

  /**
   * Reads a Double, while Campaign.id is a Float.
   */
  val stationCampaignsReads: Reads[Double] = (JsPath \ "id").read[Double]

}
