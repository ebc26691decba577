/*
 * Holds a parameter code and name, read from JSON objects with matching field names.
 */
package domain

import play.api.libs.json.Json

case class Parameter(code: String, name : String)

object Parameter{
  implicit val reads = Json.reads[Parameter]
}
