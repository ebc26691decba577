/*
 * Runs queued temporary exports for a job: each export record is tied to the job, dispatched by
 * its export type to a controller that builds a file, then stored with that file path or marked
 * failed. Before each pass, unscheduled exports older than seven days are deleted along with their
 * files in the export directory's tmp folder. The routing key decides which exports a pass
 * selects, and the method repeats passes until one finds nothing.
 */
package controllers.exportTmp

import java.io.File
import javax.inject.Inject

import api.Model
import controllers.EditionController
import controllers.exportTmp.STEPFlow.STEPFlowController
import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import controllers.exportTmp.stationModelFile.ExportStationModelFileController
import controllers.exportTmp.stationsList.ExportStationsListController
import controllers.fileExport.researchExport.ResearchExportController
import fr.aquasys.daeau.export.exportTmp.ExportTmpDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}

import scala.util.{Failure, Try}

class ExportTmpController @Inject()(implicit LogUtil: LogUtil, ExportTmpDao: ExportTmpDao,
                                    ExportStationMeasuresController: ExportStationMeasuresController,
                                    ExportStationModelFileController: ExportStationModelFileController,
                                    ExportStationsListController: ExportStationsListController,
                                    ResearchExportController: ResearchExportController,
                                    STEPFlowController: STEPFlowController,
                                    editionController: EditionController) extends Model {

  override def getRoutingKey(): String = EXPORT_TMP_TOPIC

  /**
    * Execute an action from a routing key
    *
    * @param routingKey Key define for a Worker a specific action
    * @param message    Contain information for the execution
    */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // Input that fails to parse as JobParameters is only printed and logged, so no export runs and
    // no job log entry is written.
    message.validate[JobParameters].fold(
      error => {
        print(error)
        logUtil.error("Error validate job input :\n" + JsError.toJson(error).toString())
      },
      jobParameters => this.launchExport(routingKey, jobParameters)
    )
  }

  def launchExport(routingKey: String, jobParameters: JobParameters): Unit = {
    val jobExecutionId = jobParameters.jobExecutionId
    // An unset EXPORT_DIRECTORY throws before any cleanup; stored export file paths are resolved
    // relative to this tmp folder.
    val dirTmp = sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in env")) + "/tmp/"
    FileUtil.createDir(dirTmp)

    // Remove unscheduled exports older than 7 days, along with their files
    ExportTmpDao.getAll
      .filter(e => {e.creationDate.plusDays(7).getMillis < new DateTime().getMillis && e.scheduledOnJob.isEmpty})
      .foreach(exp => {
        if (exp.filePath.isDefined)
          // A failed file deletion is ignored, so the record is still removed below.
          Try(new File(dirTmp + exp.filePath.getOrElse("")).delete()).toOption
        ExportTmpDao.delete(exp.id)
      })

    // EXPORT_TMP_JOB selects records with status 1; any other key takes the DAO's scheduled
    // exports.
    val exports = if (routingKey == EXPORT_TMP_JOB)
      ExportTmpDao.getAll.filter(_.status == 1)
    else
      ExportTmpDao.getScheduledExports

    exports.foreach(exp => {
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting export n° " + exp.id, "")

      Try({
        // Setting status 2 before dispatch takes the record out of the status 1 filter, so the
        // next recursive pass does not pick it up again under EXPORT_TMP_JOB.
        ExportTmpDao.update(exp.copy(scheduledOnJob = Some(jobExecutionId), status = 2))

        val filePath = exp.exportType match {
          case "exportEmpty" => Some(editionController.exportZipEditionsJob(exp, jobExecutionId, exp.exportType))
          case "stationsMeasures" => Some(ExportStationMeasuresController.exportStationsMeasuresZip(exp, jobExecutionId))
          case "stationsList" => Some(ExportStationsListController.exportStationsList(exp, jobExecutionId))
          case "notification" => Some(editionController.exportZipEditionsJob(exp, jobExecutionId, exp.exportType))
          case "synthesis" => Some(editionController.exportZipEditionsJob(exp, jobExecutionId, exp.exportType))
          case "qualityResearch" => Some(ResearchExportController.exportQualityResearchFromExportTmp(exp, jobExecutionId))
          case "stepFlow" => Some(STEPFlowController.calculateSTEPFlow(exp, jobExecutionId))
          // stationsModels is the only type given the requesting user, falling back to JOB_USER
          // when none is set.
          case "stationsModels" => Some(ExportStationModelFileController.exportStationsModelFileZip(exp, jobExecutionId, jobParameters.user.getOrElse("JOB_USER")))
          case _ => None
        }

        filePath match {
          case Some(filePath) =>
            ExportTmpDao.update(exp.copy(status = 3, filePath = Some(filePath), progress = Some(100.0)))
          case None =>
            ExportTmpDao.update(exp.copy(scheduledOnJob = Some(jobExecutionId), status = 4))
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unkwnown exportType : " + exp.exportType, "")
            // Throwing here also triggers the Failure branch below, which logs a second error and
            // writes status 4 again.
            throw new Exception("Unkwnown exportType : " + exp.exportType)
        }
      }) match {
        // Failures are caught per export, so one failing controller does not stop the rest of the
        // batch.
        case Failure(e) => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export " + e.getMessage, "")
          logUtil.printError(e)
          ExportTmpDao.update(exp.copy(status = 4))
        case _ =>
      }
      Thread.sleep(2000)
    })

    // Any non-empty pass triggers another full pass, purge included. For example, a pass over
    // three exports is followed by a fresh query, and only a pass that returns zero exports ends
    // the recursion.
    if (exports.nonEmpty) launchExport(routingKey, jobParameters)
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
}
