package zennera.controller

import api.Model
import dao.itf.AnalysisDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsObject, JsValue, Json}
import util.ExportFileUtils
import zennera.adesExportDao.AdesExportDao
import zennera.model.ZenneraFilter

@Singleton
class ZenneraController @Inject()(implicit LogUtil: LogUtil, qualitometerDao: QualitometerDao, analysisDao: AnalysisDao,
                                  adesExportDao: AdesExportDao) extends Model {

  override def getRoutingKey(): String = EXPORT_ZENNERA_JOB

  /**
   * Writes the samples of the filter's qualitometers (its stations, or those of its network, town and producer in the
   * FILTERS mode, the default), each sample with its analyses, as a JSON object keyed by the stations' codes (codebss),
   * into EXPORT_DIRECTORY/zennera as siret_timestamp.json. With updateDateModeDate, the selected stations whose analyses
   * changed since that day are then journaled for ADES. A filter that fails to read,
   * or a siret that leads out of the directory, writes nothing.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    val jobParameters = message.as[JobParameters]
    val jobExecutionId = jobParameters.jobExecutionId
    (message \ "parameters").validate[ZenneraFilter].fold(
      error => {
        logUtil.error("Error validate Zennera filter : " + JsError.toJson(error).toString())
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validate Zennera filter", JsError.toJson(error).toString())
      },
      filter => {
        val qualitometers = if (filter.selectStationsMode.getOrElse("FILTERS") == "FILTERS")
          qualitometerDao.getAllLightByFilters(filter.network, filter.city, filter.producer)
        else qualitometerDao.getAllLight(filter.stations.getOrElse(Nil))
        val stations = qualitometers.map(_.id.toInt)
        val criterias = SearchAnalysisInput(stations, filter.startDate, filter.endDate, None, None, None, filter.producer, None,
          None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None)
        val samples = JsObject(qualitometers.map(_.code).distinct.map(code => code -> Json.toJson(
          analysisDao.export_zennera_prelevements(criterias, code, filter.campaignIds).map(sample => Json.toJson(sample).as[JsObject] +
            ("analyses" -> Json.toJson(analysisDao.export_zennera_analyses(sample.numprelevement.toInt, code, filter.campaignIds)))))))
        val directory = ExportFileUtils.getExportDirectoryName + "/zennera"
        FileUtil.createDir(directory)
        val fileName = s"${filter.siret}_${DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now())}.json"
        ExportFileUtils.getFile(directory, fileName) match {
          case Some(file) =>
            FileUtil.writeFile(file.getPath, samples.toString())
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zennera export written", file.getPath)
            filter.updateDateModeDate.filter(_ => stations.nonEmpty).foreach(date => adesExportDao.updateAdesJournalisationWithUpdateDate(
              stations, date, Some(jobExecutionId), jobParameters.user.getOrElse("JOB_USER"), quality = true))
          case None =>
            logUtil.error("Invalid Zennera siret : " + filter.siret)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid Zennera siret", filter.siret)
        }
      }
    )
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
}
