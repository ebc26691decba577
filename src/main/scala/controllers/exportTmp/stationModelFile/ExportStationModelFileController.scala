/*
 * Builds a zip of per-station export files for an export job and returns the zip's path. The
 * params JSON is decoded into StationModelsGlobalParams, and a timestamped working directory is
 * created under the temporary export directory. Each station entry is then rendered, either as a
 * Jasper PDF moved into that directory or as an office file written there, and the job log and
 * progress are updated after each one. The directory is finally zipped and removed, and the zip is
 * moved to the requested export directory when that differs from the default.
 */
package controllers.exportTmp.stationModelFile

import java.io._

import scala.util.{Failure, Success, Try}
import constants.ExtensionTypeConstants._
import constants.ExtensionTypeConstants
import controllers.exportTmp.stationModelFile.StationModelsGlobalParams._
import controllers.fileExport.{JasperStationExportController, ModelFileExportController}
import util.ExportFileUtils
import play.api.libs.json._
import org.joda.time.DateTime
import fr.aquasys.utils.FileUtil
import javax.inject.Inject

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.MathUtil
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}

/**
 * Dependencies are injected implicitly, so the controllers and DAO are also available as implicit
 * values inside the class.
 */
class ExportStationModelFileController @Inject()(implicit logUtil: LogUtil, modelFileExportController: ModelFileExportController,
                                                exportTmpDao: ExportTmpDao, JasperStationExportController: JasperStationExportController) {

  /**
   * Wraps a value in single quotes for the shell and turns each embedded quote into '"'"', so a'b
   * becomes 'a'"'"'b'.
   */
  private def shellQuote(value: String): String =
    "'" + value.replace("'", "'\"'\"'") + "'"

  /**
    * Export the files as zip
    * @param exportTmp export
    * @param jobExecutionId job execution used for the logs
    * @param user user who runs the export
    * @return zip name
    */
  def exportStationsModelFileZip(exportTmp: ExportTmp, jobExecutionId: Long, user: String): String = {
    // A missing params value or JSON that fails validation aborts the job before any directory is
    // created.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[StationModelsGlobalParams].fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString(), "")
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      },
      params => {
        // The name takes its uniqueness from the current epoch milliseconds; the removal below
        // clears any leftover directory with the same name.
        val dirName = "export_stationModel_" + new DateTime().getMillis
        // delete the directory if already existing
        if (new File(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName).exists) {
          FileUtil.rmFiles(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName)
        }
        val dirCMD ="mkdir " + dirName
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq(dirCMD), logUtil)
        // check if export data exist
        if (params.exportData.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
          throw new Exception("Nothing to export")
        }
        val appUrl = sys.env.getOrElse("URL_UTILS", throw new Exception("URL_UTILS is not in env"))
        // Any station failure is rethrown from the match below, so later stations are skipped and
        // no zip is produced.
        params.exportData.zipWithIndex.foreach {case (r, index) => {

          Try {

          // A missing exportType throws inside the Try, so it is logged as that station's failure.
          val exportType = r.exportType.get
            if(exportType == ExtensionTypeConstants.ZIP_FOR_JASPER){
              // The filter lists the ids of every station in the export, not only the current one.
              val qualityFilter = new QualityFilter(Some(params.exportData.map(_.station.id)), None, None, None,
                None, None, params.parameters, params.threshold, None, None, params.producers, None, None, None, None,
                None, None, None, None, params.startDate, params.endDate, None, None, params.selectionCode,
                None, params.campaign, None, None, None, None, None, None, None, None, None, None, None)
              // The model name loses a trailing .zip or .ZIP, so "report.zip" becomes "report".
              JasperStationExportController.exportJasperModel(r.station.id, r.station.stationType, params.model.replace(".zip", "").replace(".ZIP", ""),
                user, params.startDate, params.endDate, Some(qualityFilter)) match {
                // Left carries the generated file's path. Only its last segment is used, because
                // the mv commands run inside the temporary export directory.
                case Left((targetPath: String, _)) =>
                  val stationPdfName = targetPath.split('/').last
                  // The companion JSON shares the PDF's base name, so "s1.pdf" pairs with
                  // "s1.json"; it is moved only when URL_UTILS matches one of the two listed
                  // hosts.
                  val stationJsonName = stationPdfName.replace(".pdf", ".json")
                  val cmd = if (appUrl.contains("dev.water-platform.example") || appUrl.contains("integration.water-platform.example")) {
                    Seq("mv " + stationPdfName + " " + dirName + "/" + stationPdfName,
                    "mv " + stationJsonName + " " + dirName + "/" + stationJsonName)
                  } else {
                    Seq("mv " + stationPdfName + " " + dirName + "/" + stationPdfName)
                  }
                  FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, cmd, logUtil)
                  stationPdfName
                case Right((error: String, _)) =>
                  throw new Exception(error)
              }
            } else {
              // Word files take the same path as the Excel types.
              val isExcel = Seq(EXTENSION_TYPE_EXCEL_XLS, EXTENSION_TYPE_EXCEL_XLSX, EXTENSION_TYPE_EXCEL_XLSM, EXTENSION_TYPE_WORD).contains(exportType)
              if (isExcel) {
                val ext = "." + exportType
                val filename = r.filename.get
                val result = modelFileExportController.prepareExportFile(r, params.model, params.startDate, params.endDate)
                val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName, filename + ext)
                // The file is written straight into the working directory, and the stream is
                // closed even if the write fails.
                val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                try bos.write(result) finally bos.close()
                filename + ext
              } else {
                logUtil.error("No Export Type to export job :\n")
                throw new Exception("No Export Type to export job")
              }
            }
          } match {
            case Success(_) =>
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + r.station.code.getOrElse(""), r.station.code.getOrElse(""))
              // The arithmetic uses integers before rounding: with 3 stations, the first success
              // gives 100*1/3 = 33.
              exportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100 * (index + 1) / params.exportData.length))
            case Failure(err) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export for station : " + r.station.code.getOrElse(""), r.station.code.getOrElse(""))
              logUtil.printError(err)
              throw err
          }
        }}

      // The zip is created beside the directory, and the rm runs after it in the same script.
      val zipCMD ="zip -r " + dirName + ".zip " + dirName
      val rmCMD = "rm -r " + dirName
      val exportDir: String = params.exportDir.getOrElse("EXPORT/tmp")
      // zip the files and remove the tmp directory
      FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName
        , Seq(zipCMD, rmCMD), logUtil)
      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
      // move the zip in the requested directory
      if ("EXPORT/tmp/" + dirName + ".zip" != exportDir + "/" + dirName + ".zip")
      FileUtil.runCMDInScript(sys.env.getOrElse("UPLOAD_DIRECTORY", throw new Exception("UPLOAD_DIRECTORY is not in .env"))
        , Seq("mv EXPORT/tmp/" + dirName + ".zip " +  shellQuote(exportDir + "/" + dirName + ".zip")), logUtil)
      // The returned path uses exportDir whether or not a move took place.
      exportDir + "/" + dirName + ".zip"
      }
    )
  }
}
