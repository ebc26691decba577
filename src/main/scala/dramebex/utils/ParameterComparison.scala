/*
 * Request body naming a reference scenario and other ids, read from JSON.
 */
package dramebex.utils

import play.api.libs.json.{Json, Reads}

case class ParameterComparison(scenarioRef: Int, ids: Seq[Int])

object ParameterComparison {
  implicit val reads: Reads[ParameterComparison] = Json.reads[ParameterComparison]
}
