/*
 * Contributor with an optional name; Play macros derive its JSON reading and writing.
 */
package model

import play.api.libs.json.{Json, Writes}

case class Contributor(id: Int, name: Option[String])

object Contributor {
  implicit val reads = Json.reads[Contributor]
  implicit val writes: Writes[Contributor] = Json.writes[Contributor]
}
