/*
 * Holds a station arrangement with dates as text and reads or writes it as JSON.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.station.links.arrangements.Arrangement
import play.api.libs.json.Format

case class EditionArrangement(
   idStation: Option[Long],
   startDate: Option[String],
   endDate: Option[String],
   descriptive: Option[String],
   value: Option[Double],
   arrangementType: Option[Double],
   keyCode: Option[Double]
 ) {
  /**
   * Wraps idStation in Some and renders present dates as day/month/year text; absent dates stay
   * None.
   */
  def this(arragement: Arrangement) = this(
    Some(arragement.idStation),
    arragement.startDate.map(_.toString("dd/MM/YYYY")),
    arragement.endDate.map(_.toString("dd/MM/YYYY")),
    arragement.descriptive, arragement.value, arragement.arrangementType, arragement.keyCode
  )
}

object EditionArrangement {
  /**
   * JSON keys follow the constructor parameter names.
   */
  implicit val format: Format[EditionArrangement] = Jsonx.formatCaseClass[EditionArrangement]
}
