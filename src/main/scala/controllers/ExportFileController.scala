/*
 * Writes rows of exported values, received in a JSON request along with a file path and type, to a
 * file under the upload directory, then answers with the path as JSON. exportToFile validates the
 * request and dispatches on the type. csvExport resolves the directory from the environment,
 * checks the path and writes one semicolon-separated line per row.
 */
package controllers

import java.io.{BufferedWriter, FileWriter}
import javax.inject.Inject

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import util.StringUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class ExportFileController @Inject() (implicit logUtil: LogUtil) {

  /**
   * All three fields are required; a missing or mistyped one yields a 400 error document.
   */
  val exportToFileInput = (
    (JsPath \ "filePath").read[String] and
    (JsPath \ "fileType").read[String] and
    (JsPath \ "data").read[Seq[Seq[ExportedData]]]
  ).tupled

  def exportToFile(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, String, Seq[Seq[ExportedData]])](exportToFileInput)
      .fold(error => ErrorUtil.jsonError("Can't read export file input : " + error.toString, 400),
        { case (filePath, fileType, data) => {
          fileType match {
            case "csv" => csvExport(filePath, data)
            // Any type but "csv" throws instead of returning an error document.
            case _ => throw new Exception("Not implemented")
          }
          Json.obj("filePath" -> filePath).toString
        }
      })
  }

  def csvExport(filePath: String, data: Seq[Seq[ExportedData]]): Unit = {
    var rowIndex = 0;
    val uploadDirectory = FileUtil.toPath(FileUtil.toPath(
      sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in env"))
    ))
    // The file path is appended to the directory string, so it is checked against the directory
    // before the file is opened.
    if (!ExportController.isInside(uploadDirectory, filePath)) throw new Exception("File path is outside UPLOAD_DIRECTORY")
    val writer = new BufferedWriter(
      new FileWriter(uploadDirectory + filePath)
    )

    data.foreach(jsonRow => {
      val row: StringBuffer = new StringBuffer("")
      jsonRow.foreach(jsonElem => {
        // Missing, blank or "[object Object]" values become one space, and line breaks become
        // spaces so each row stays on one line.
        val value = jsonElem.value.map(value => {
          if(value.equals("[object Object]")) {
            ""
          } else {
            value.trim
          }
          }).filter(_.nonEmpty).getOrElse(" ")
          .replace("\n", " ")
          .replace("\r", " ")

        if(row.length != 0) {
          row.append(";" + StringUtil.csvCell(value))
        } else {
          row.append(StringUtil.csvCell(value))
        }
      })
      writer.append(row)
      writer.append(System.lineSeparator)
      rowIndex += 1
    })

    writer.close();
  }
}
