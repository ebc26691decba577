/*
 * Builds a spreadsheet or CSV listing stations from an export job's JSON parameters and writes it
 * into the temporary export directory. exportStationsList parses and validates the parameters with
 * readExportStationsList, then groups the requested stations by type so each type's DAO is queried
 * once with all its ids. Each station becomes a seven-cell row, with the city name resolved from a
 * map of all cities, and a header row is placed first. XLSorCSVExportController turns the rows
 * into bytes, which are written to a file that getExportFile has checked stays inside the export
 * directory. Job outcomes are logged through JobLogUtil, and the written file's name is returned.
 */
package controllers.exportTmp.stationsList

import java.io.{BufferedOutputStream, File, FileOutputStream}
import javax.inject.Inject
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import controllers.fileExport.XLSorCSVExportController
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.pluviometry.itf.{PluvioChronicDao, PluviometerDao}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.station.model.StationLight
import fr.aquasys.utils.{AlgoUtil, StationTypeUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads}
import util.ExportFileUtils

/**
  * Exports a list of stations (code, name, coordinates, city) to a file
  */
class ExportStationsListController @Inject()(implicit logUtil: LogUtil, XLSorCSVExportController: XLSorCSVExportController,
                                             ExportTmpDao: ExportTmpDao, piezometerMeasureDao: PiezometerMeasureDao,
                                             pluvioChronicDao: PluvioChronicDao, hydroChronicDao: HydroChronicDao,
                                             qualitometerDao: QualitometerDao, piezometerDaeau: PiezometerDaeau,
                                             hydrologicalStationDao: HydrologicalStationDao,
                                             pluviometerDao: PluviometerDao, cityDao: CityDao) {

  /**
   * A missing field or a field of the wrong JSON type in any of the three makes validate return an
   * error instead of a tuple.
   */
  val readExportStationsList : Reads[(Seq[StationLight], String, String)] = (
    (JsPath \ "exportStations").read[Seq[StationLight]] and
      (JsPath \ "fileName").read[String] and
      (JsPath \ "fileType").read[String]
    ).tupled

  /**
   * Rejects names that resolve outside the temporary export directory; for example "../x.csv"
   * canonicalizes to the parent directory and fails the prefix check, so an exception is thrown
   * before any file is looked up.
   */
  private def getExportFile(name: String): Option[File] = {
    val directory = s"${ExportFileUtils.getTmpExportDirectoryName()}"
    val base = new File(directory).getCanonicalFile
    // Path.startsWith compares whole name elements, so a sibling such as "export2" does not count
    // as lying inside "export".
    if (!new File(base, name).getCanonicalFile.toPath.startsWith(base.toPath)) {
      throw new Exception("Bad input")
    }
    ExportFileUtils.getFile(directory, name)
  }

  def exportStationsList(exportTmp: ExportTmp, jobExecutionId: Long) : String = {

    // Params that are absent throw "No params" before parsing, and text that is not valid JSON
    // makes Json.parse throw; only well-formed JSON that fails the Reads reaches the error branch.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate(readExportStationsList).fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString, "")
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      }, input => {

        val (exportStations, fileName, fileType) = input

        // An empty list logs NOTHING_TO_DO and then throws, so no file is written and no name is
        // returned.
        if (exportStations.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
          throw new Exception("Nothing to export")
        }

        // Keyed by city code, so a row's town code can be turned into a city name; an unknown code
        // or a city without a name leaves that cell empty.
        val cityMap = AlgoUtil.makeMapCode(cityDao.getAllLight)(_.code)

        val exportData : Seq[List[ExportedData]] =
          // Grouping by type sends one request per station type, but rows then follow the Map's
          // iteration order rather than the order of the input list.
          exportStations.groupBy(_.stationType).flatMap(elem => {
            elem._1 match {
              // Each row lists code, name, X, Y, projection, town code and town name in header
              // order; X and Y are tagged as numbers with format "0.000", and a missing coordinate
              // becomes an empty string.
              case StationTypeUtil.QUALITY => qualitometerDao.getAllLight(elem._2.map(_.id)).map(station =>
                List(ExportedData(Some(station.code), None, Some("string")), ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projection.getOrElse("").toString),
                  ExportedData(station.townCode), ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))))
              case StationTypeUtil.PIEZOMETRY => piezometerDaeau.getAllLight(elem._2.map(_.id)).map(station =>
                List(ExportedData(Some(station.code), None, Some("string")),
                  ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projection.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))))
              // Hydrometric and pluviometric station codes are already optional, so they are
              // passed without wrapping.
              case StationTypeUtil.HYDROMETRY => hydrologicalStationDao.getAll(elem._2.map(_.id)).map(station =>
                List(ExportedData(station.code, None, Some("string")), ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projection.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))))
              // Pluviometers take their projection from projectionType instead of projection.
              case StationTypeUtil.PLUVIOMETRY => pluviometerDao.getAll(elem._2.map(_.id)).map(station =>
                List(ExportedData(station.code, None, Some("string")), ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projectionType.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))))
            }
          }).toSeq

        // Seven labels, matching the seven cells of every data row.
        val header = Seq(
          ExportedData(Some("Code")), ExportedData(Some("Nom")), ExportedData(Some("X")),
          ExportedData(Some("Y")), ExportedData(Some("Projection")), ExportedData(Some("Code commune")), ExportedData(Some("Commune")))

        // Prepending keeps the header as the first row of the exported file.
        val dataWithHeader = header +: exportData

        // fileType picks both the export format and the extension; any value other than csv, xlsm
        // or xlsx logs an error and throws, so no file is written.
        fileType match {
          case "csv" => {
            val result = XLSorCSVExportController.exportFile("csv", dataWithHeader)
            val file: Option[File] = getExportFile(fileName + ".csv")
            // file.get throws if no file was returned, and try/finally closes the stream even when
            // the write fails.
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            try bos.write(result) finally bos.close()
          }
          // xlsm content is generated with the "xlsm" format but saved under the .xlsx extension.
          case "xlsm" => {
            val result = XLSorCSVExportController.exportFile("xlsm", dataWithHeader)
            val file: Option[File] = getExportFile(fileName + ".xlsx")
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            try bos.write(result) finally bos.close()
          }
          case "xlsx" => {
            val result = XLSorCSVExportController.exportFile("xlsx", dataWithHeader)
            val file: Option[File] = getExportFile(fileName + ".xlsx")
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            try bos.write(result) finally bos.close()
          }
          case _ => {
            logUtil.error("No Export Type to export job :\n")
            throw new Exception("No Export Type")
          }
        }
        // Success is logged only after the bytes have been written, since any earlier failure
        // throws first.
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
        // The returned name matches the file written, e.g. fileName "stations" with fileType "csv"
        // gives "stations.csv", and with "xlsm" (an xlsx workbook) "stations.xlsx".
        s"$fileName.${if (fileType == "xlsm") "xlsx" else fileType}"
      }
    )
  }
}
