/*
 * Turns the AEPModel rows of AEPDao.getAEP into a CSV or xlsx file and answers it as JSON. export
 * reads the message as a ModelExportInput and takes the format from the extension of
 * filenameModelExport. It then builds a grid whose first row is the headers field and whose other
 * rows come from toRow, one per model, and hands that grid to XLSorCSVExportController.exportFile.
 * The bytes come back Base64-encoded inside a "file" object. Unreadable input or an unknown
 * extension gives a 400 JSON error through ErrorUtil.jsonError.
 */
package controllers.fileExport

import java.util.Base64
import javax.inject.Inject

import dao.itf.AEPDao
import domain.modelExport.ModelExportInput
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import model.AEPModel
import play.api.libs.json.{JsValue, Json}

/**
 * Exports the drinking water (AEP) view of the qualitometers: each one with its production unit, sector, installation,
 * distribution unit, water mass, network, owner, operator and operations (AEPDao.getAEP).
 */
class AEPExportController @Inject()(implicit logUtil: LogUtil, aepDao: AEPDao, XLSorCSVExportController: XLSorCSVExportController) {

  /**
   * There are 43 titles, and each matches the toRow cell at the same position. Rows are tied to
   * titles only by index, so adding, removing or moving a column means changing both lists
   * together.
   */
  val headers: Seq[String] = Seq("Unité de production", "Code unité de production", "Secteur", "Code secteur", "Installation",
    "Code installation", "Unité de distribution", "Code unité de distribution", "Identifiant", "Code BSS", "Nom", "Code nature",
    "Nature", "Type de station", "Date de création", "Date de fermeture", "X", "Y", "Altitude", "Code projection", "Projection",
    "Commentaire", "Localisation", "Profondeur début", "Profondeur fin", "Code état", "Finalité", "Code commune", "Commune",
    "Masse d'eau", "Code masse d'eau", "Réseau", "Code réseau", "Code contact", "Contact", "Propriétaire", "Code propriétaire",
    "Exploitant", "Code exploitant", "Numéro de contrat", "Première opération", "Dernière opération", "Nombre d'opérations")

  /**
   * EXPORT_AEP_FILE: the file of the type of filenameModelExport's extension (csv, xlsx or xlsm, the last one named .xlsx),
   * named resultFileName (by default "export_aep"), one row per line of getAEP under the header row:
   * {"file": {"filename", "extension", "content": the file in Base64}}, or {"error": 400, "message"} for another input.
   */
  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A JsError from validate becomes the 400 answer; nothing is read from the database in that
    // case.
    message.validate[ModelExportInput].fold(
      error => ErrorUtil.jsonError("Can't read inputs for AEP export : " + error.toString, 400, logUtil),
      input => input.filenameModelExport.split('.').last.toLowerCase match {
        // The format is the text after the last '.', lowercased, so "Export.XLSM" gives "xlsm". A
        // name without a dot yields the whole name, which lands in the error case unless it is
        // exactly one of these three words.
        case exportType @ ("csv" | "xlsx" | "xlsm") =>
          // xlsm is written as a plain xlsx workbook, so the returned name and extension both say
          // xlsx.
          val extension = if (exportType == "csv") "csv" else "xlsx"
          // this.headers is needed because the headers parameter of export shadows the field. The
          // header cells carry only a value, with no format or type.
          val content = XLSorCSVExportController.exportFile(exportType, this.headers.map(h => ExportedData(Some(h))) +: aepDao.getAEP().map(toRow))
          // With no resultFileName and a "model.csv" input, the answer's filename is
          // "export_aep.csv".
          Json.obj("file" -> Json.obj(
            "filename" -> s"${input.resultFileName.getOrElse("export_aep")}.$extension",
            "extension" -> extension,
            "content" -> new String(Base64.getEncoder.encode(content))
          )).toString()
        // The 400 message echoes the lowercased extension that was refused.
        case other => ErrorUtil.jsonError("Unknown AEP export type : " + other, 400, logUtil)
      }
    )
  }

  /**
   * Builds the cells of one model in the same order as the headers field. A None field gives a
   * cell with no value, which keeps the columns aligned.
   */
  private def toRow(aep: AEPModel): Seq[ExportedData] = {
    // A plain cell with neither a format nor a type.
    def text(value: Option[Any]) = ExportedData(value.map(_.toString))
    // Marks the cell type as "string" and applies no number format.
    def code(value: Option[Any]) = ExportedData(value.map(_.toString), None, Some("string"))
    // Some(12.5) gives the value "12.5" with format "0.00" and type "number".
    def number(value: Option[Double]) = ExportedData(value.map(_.toString), Some("0.00"), Some("number"))
    // Drops the fraction with toLong: Some(1234.0) gives "1234" rather than "1234.0", and 3.9
    // gives "3". The result is typed "string".
    def integer(value: Option[Double]) = ExportedData(value.map(_.toLong.toString), None, Some("string"))
    Seq(text(aep.productionName), code(aep.productionId), text(aep.sectorName), code(aep.sectorId), text(aep.installationName),
      code(aep.installationId), text(aep.distributionName), code(aep.distributionId), integer(Some(aep.codeQualito)),
      code(Some(aep.codeBss)), text(aep.name), integer(aep.natureCode), text(aep.natureLabel), text(aep.stationType),
      text(aep.creation), text(aep.close), number(aep.x), number(aep.y), number(aep.altitude), integer(aep.projectionCode),
      text(aep.projectionName), text(aep.comment), text(aep.location), number(aep.startDepth), number(aep.endDepth),
      integer(aep.stateCode), text(aep.finality), code(aep.townCode), text(aep.townName), text(aep.waterMassName),
      code(aep.waterMassCode), text(aep.networkName), integer(aep.networkCode), integer(aep.contactCode), text(aep.contactName),
      text(aep.ownerName), integer(aep.ownerCode), text(aep.operatorName), integer(aep.operatorCode), code(aep.contactNumber),
      text(aep.operationStartDate), text(aep.operationEndDate), text(aep.numberOperation))
  }
}
