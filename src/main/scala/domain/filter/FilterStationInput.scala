/*
 * Station filter input with a macro-derived Play JSON reader; only login is required.
 */
package domain.filter

import play.api.libs.json.{Json, Reads}

case class FilterStationInput(login: String, module: Option[Seq[String]])

object FilterStationInput {
  /**
   * A missing or null module reads as None, while a missing login fails.
   */
  implicit val filterStationReads: Reads[FilterStationInput] = Json.reads[FilterStationInput]
}
