/*
 * Reads only the "codeList" string from JSON, not a whole FilterUserListInput.
 */
package domain

import play.api.libs.json.Reads._
import play.api.libs.json._

case class FilterUserListInput(codeList: String)

object FilterUserListInput {
  val filterUserListInputReads: Reads[String] = (JsPath \ "codeList").read[String]
}
