/*
 * Pairs a file URL with its name and serializes both as JSON through the Jsonx case-class macro.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class FileOutput(url: String, name: String)

object FileOutput {
  implicit val fileOutputWrites: Writes[FileOutput] = Jsonx.formatCaseClass[FileOutput]
}
