package oasis.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
 * @param senderCode  code du MOA
 * @param recipientCode code du MOE
 */
case class OasisExportInput (
   surveyId: Int,
   fileName: String,
   exploitationId: Int,
   senderCode: String,
   recipientCode: String,
   user: Option[String]
)

object OasisExportInput {
  /**
   * JSON keys follow the field names, so renaming a field changes the wire format.
   */
  implicit val format: Format[OasisExportInput] = Jsonx.formatCaseClass[OasisExportInput]
}
