/*
 * Builds a qualitometer water-mass link from a SQL row and writes it as JSON; it also has a
 * separate reader that takes a number from JSON.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax.{unlift, _}
import play.api.libs.json.{JsPath, Json, Reads, Writes}

case class WaterMassLinkQualitometer (codeMe: Option[String], label: Option[String], codeEu: Option[String])

object WaterMassLinkQualitometer {

  val parser: RowParser[WaterMassLinkQualitometer] = {
      get[Option[String]]("code_me") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("code_europeen") map {

      case codeMe ~ label ~ codeEu =>
        WaterMassLinkQualitometer(codeMe, label, codeEu)
    }
  }

  /**
   * The macro-derived writer emits the codeMe, label and codeEu keys and leaves out any field that
   * is None.
   */
  implicit val waterMassLinkQualitometerWrites: Writes[WaterMassLinkQualitometer] = Json.writes[WaterMassLinkQualitometer]

  /**
   * This reader is not implicit and yields a Double, not a link, so callers pass it explicitly to
   * read the codequalitometre field.
   */
  val waterMassLinkQualitometerReads: Reads[Double] = (
    (JsPath \ "codequalitometre").read[Double]
  )

}
