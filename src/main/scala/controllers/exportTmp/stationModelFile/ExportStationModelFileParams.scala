package controllers.exportTmp.stationModelFile

import play.api.libs.json.{Json, Reads}

/** The station of an export: its id, code, name and type (a name of fr.aquasys.utils.StationTypeUtil, e.g. "piezometry"). */
case class ExportStation(id: Int, code: Option[String], name: Option[String], stationType: String)

object ExportStation {
  implicit val reads: Reads[ExportStation] = Json.reads[ExportStation]
}

/**
 * One station of a model export: the export type (ExtensionTypeConstants: "zip" for a Jasper report, or the extension of
 * the filled model) and the name of the file to write, without its extension.
 */
case class ExportStationModelFileParams(station: ExportStation, exportType: Option[String], filename: Option[String])

object ExportStationModelFileParams {
  implicit val reads: Reads[ExportStationModelFileParams] = Json.reads[ExportStationModelFileParams]
}
