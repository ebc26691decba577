/*
 * Holds the input for an OASIS export and lets it be read from and written to JSON.
 */
package oasis.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class OasisExportsInput(
  surveyId: Int,
  fileName: String,
  exploitationIds: Seq[Int],
  senderCode: String,
  recipientCode: String,
  user: Option[String]
)
object OasisExportsInput {
  /**
   * Jsonx derives both reads and writes from the case class fields.
   */
  implicit val format: Format[OasisExportsInput] = Jsonx.formatCaseClass[OasisExportsInput]
}
