/*
 * Holds a station model export request, with a JSON format for it and a builder from export-file
 * parameters.
 */
package domain.modelExport

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import play.api.libs.json._

case class ModelExportInput(user: String,
                            stationId: String,
                            stationType: String,
                            filenameModelExport: String,
                            resultFileName: Option[String]
                           )

object ModelExportInput {
  /**
   * The Format both reads and writes JSON despite the "Writes" name.
   */
  implicit val modelExportInputWrites: Format[ModelExportInput] = Jsonx.formatCaseClass[ModelExportInput]

  /**
   * Leaves user empty, stringifies the station id, stores model as filenameModelExport and passes
   * params.filename through unchanged.
   */
  def toModelExportInput(params: ExportStationModelFileParams, model: String): ModelExportInput = ModelExportInput("",
    params.station.id.toString,
    params.station.stationType,
    model,
    params.filename
  )
}
