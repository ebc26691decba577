/*
 * Holds a picture's url and name, and turns them into JSON.
 */
package domain.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Writes

case class PictureOutput(url: String,
                         name: String)

object PictureOutput {
  /**
   * Jsonx builds a full format, but typing it as Writes exposes only serialization.
   */
  implicit val pictureOutputWrites: Writes[PictureOutput] = Jsonx.formatCaseClass[PictureOutput]
}
