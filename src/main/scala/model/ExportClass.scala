/*
 * An export cell with five optional fields, a JSON format for it, and two readers that pull
 * required field pairs from JSON.
 */
package model

case class ExportClass(value:Option[String],color:Option[String],format:Option[String],textColor:Option[String],cellType:Option[String])
object ExportClass{
  import play.api.libs.json._
  import play.api.libs.functional.syntax._

  /**
   * Reads a (data, type) pair and fails if either field is missing.
   */
  val defaultReads = ((__ \ "data").read[String] and (__ \ "type").read[String]).tupled
  val idAndExportTypeReads = ((__ \ "id").read[Int] and (__ \ "exportType").read[String]).tupled

  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder

  /**
   * Despite its name, this is a full Format that both reads and writes, falling back to case class
   * defaults for missing fields.
   */
  implicit val reads: Format[ExportClass] = Jsonx.formatCaseClassUseDefaults[ExportClass]
}
