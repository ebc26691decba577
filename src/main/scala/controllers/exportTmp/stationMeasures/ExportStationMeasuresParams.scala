package controllers.exportTmp.stationMeasures

import controllers.exportTmp.stationModelFile.ExportStation
import play.api.libs.json.{Json, Reads}

/** One station of a measures export: the export type ("csv", "xlsx" or "xlsm") and the name of its file, without extension. */
case class ExportStationMeasuresParams(station: ExportStation, exportType: Option[String], filename: Option[String])

object ExportStationMeasuresParams {
  implicit val reads: Reads[ExportStationMeasuresParams] = Json.reads[ExportStationMeasuresParams]
}

/** A data type of the measures to export: its id (-1 the piezometric level) and its name, written in each row. */
case class DataTypeInput(id: Int, name: String)

object DataTypeInput {
  implicit val reads: Reads[DataTypeInput] = Json.reads[DataTypeInput]
}
