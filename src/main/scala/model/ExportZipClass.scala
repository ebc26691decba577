/*
 * JSON formats for zip export requests, each entry holding optional nested rows of ExportClass, an
 * optional type and an optional filename.
 */
package model
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class ExportZipClass(data: Option[Seq[Seq[ExportClass]]], exportType: Option[String], filename: Option[String])

object ExportZipClass {
  implicit val reads: Format[ExportZipClass] = Jsonx.formatCaseClass[ExportZipClass]

  /**
   * Both "exportData" and "zipName" are required, so a missing or mistyped field fails the whole
   * read instead of falling back to a default.
   */
  val defaultReads: Reads[(Seq[ExportZipClass], String)] = (
    (__ \ "exportData").read[Seq[ExportZipClass]] and
    (__ \ "zipName").read[String]
  ).tupled

  val zipJobFilesRead: Reads[(Seq[String], String)] = (
    (__ \ "filesPath").read[Seq[String]] and
      (__ \ "zipName").read[String]
  ).tupled
}
