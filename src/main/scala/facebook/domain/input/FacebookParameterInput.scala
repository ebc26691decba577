/*
 * Defines JSON readers: one for the two-field input, one for a publish response.
 */
package facebook.domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class FacebookParameterInput(directory: String, stationType: String)

object FacebookParameterInput {
  implicit val jsonReads: Reads[FacebookParameterInput] = Json.reads[FacebookParameterInput]
  /**
   * Absent or null fields become None instead of failing the read.
   */
  val resultPublish: Reads[(Option[String], Option[Int], Option[String])] = (
    (JsPath \ "id").readNullable[String] and
      (JsPath \ "error").readNullable[Int] and
      (JsPath \ "message").readNullable[String]
    ).tupled
}
