/*
 * Turns ALNEBEX export jobs into XML files: a campaign's laboratory request, or a LABO_DEST file
 * of the analyses of listed stations. execute reads the job parameters and uses the routing key to
 * hand the message's "parameters" to exportRequest or exportRAI. Each of these validates its own
 * parameter type, looks up the contributors, gathers rows from the DAOs and the database, and
 * builds the XML with XmlBuilder. Each ends in save, which writes the file and logs the job as
 * succeeded, or in fail, which logs the reason and marks the job as failed. handleError records an
 * exception's message on the job in the same way.
 */
package alnebex.controller

import alnebex.domain.{ALNEBEXData, ALNEBEXParam, ALNEBEXParamRAI}
import alnebex.util.XmlBuilder
import anorm.SqlStringInterpolation
import api.Model
import dao.itf.{QualitometerPointDao, SampleDao}
import fr.aquasys.daeau.campaign.itf.CampaignDao
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.db.Database
import play.api.libs.json.{JsError, JsLookupResult, JsValue}
import util.ExportFileUtils

import scala.xml.{Node, XML}

@Singleton
class ALNEBEXController @Inject()(implicit LogUtil: LogUtil, campaignDao: CampaignDao, contributorDao: ContributorDao,
                                  qualitometerPointDao: QualitometerPointDao, sampleDao: SampleDao, qualityDao: QualityDao,
                                  database: Database) extends Model {

  override def getRoutingKey(): String = EXPORT_ALNEBEX_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = {
    // When the message is not valid JobParameters there is no job execution id, so the error is
    // only written to the log and no job state is set.
    message.validate[JobParameters].fold(
      error => logUtil.error("Error validate job input :\n" + JsError.toJson(error).toString()),
      jobParameters => routingKey match {
        // The match has only these two keys, so a message on any other routing key raises a
        // MatchError here.
        case EXPORT_ALNEBEX_JOB => exportRequest(jobParameters.jobExecutionId, message \ "parameters")
        case EXPORT_ALNEBEX_RAI_JOB => exportRAI(jobParameters.jobExecutionId, message \ "parameters")
      }
    )
  }

  /**
   * Writes the COM_LABO request of a campaign: those of its stations and parameters that the request lists (the stations
   * with the codifications asked for), the supports of these parameters, and the campaign's request type. The file,
   * requestName_idC_timestamp.xml, goes into EXPORT_DIRECTORY/alnebex.
   */
  private def exportRequest(jobExecutionId: Long, parameters: JsLookupResult): Unit =
    // A parameter error goes through fail, so unlike a bad job message it marks the job as failed.
    parameters.validate[ALNEBEXParam].fold(
      error => fail(jobExecutionId, "Error validate ALNEBEX parameters : " + error),
      param => (campaignDao.getALNEBEX(param.idC), contributorDao.getALNEBEX(param.sender), contributorDao.getALNEBEX(param.receiver)) match {
        // All three lookups must succeed; if the campaign or either contributor is missing, the
        // whole job fails and no file is written.
        case (Some(campaign), Some(sender), Some(receiver)) =>
          val stations = qualitometerPointDao.getAllALNEBEXByCampaign(param.idC).filter(s => param.stations.contains(s.id.toDouble)).map(s =>
            s.copy(codification = param.codifications.flatMap(_.find(_.stationId == s.id)).map(_.codification).orElse(s.codification)))
          // Only the campaign's parameters named in the request remain, so a requested code that
          // is not on the campaign is dropped without error.
          val parameters = campaignDao.getParametersALNEBEX(param.idC).filter(p => param.parameters.contains(p.parameterCode))
          // Supports are checked against the already filtered parameters, so a support is written
          // only if at least one kept parameter uses it.
          val supports = campaignDao.getSupportsALNEBEX(param.idC).filter(s => parameters.exists(_.supportCode == s.code))
          val data = ALNEBEXData.create(param, campaign, sender, receiver, stations, parameters, supports, None)
          // None stands for the export path, so save writes into the default directory.
          save(jobExecutionId, None, data.fileName, XmlBuilder.getXmlALNEBEX(data))
        case _ => fail(jobExecutionId, s"ALNEBEX campaign ${param.idC}, sender ${param.sender} or receiver ${param.receiver} not found")
      }
    )

  /**
   * Writes the LABO_DEST file of the listed stations: their samples of the period that have analyses of the selected
   * parameters, producer, laboratory and campaign, these analyses, with the samples' producers, and the environmental
   * measures of the stations. The file, requestName_timestamp.xml, goes into exportPath, else into EXPORT_DIRECTORY/alnebex.
   */
  private def exportRAI(jobExecutionId: Long, parameters: JsLookupResult): Unit =
    parameters.validate[ALNEBEXParamRAI].fold(
      error => fail(jobExecutionId, "Error validate ALNEBEX RAI parameters : " + error),
      param => (contributorDao.getALNEBEX(param.transmitter.toInt), contributorDao.getALNEBEX(param.receiver.toInt)) match {
        case (Some(transmitter), Some(receiver)) =>
          // Samples are read station by station within startDate..endDate and concatenated in the
          // order of listStation.
          val samples = param.listStation.flatMap(s => sampleDao.getByDate(s.id, param.startDate, param.endDate))
          // Stations and period are always filtered on; parameters, producer, laboratory and
          // campaign only when given. The result is then narrowed to analyses whose sample was
          // read above, matching on both sample id and qualitometer.
          val analyses = qualityDao.getQualityAnalysis(QualityFilter(Some(param.listStation.map(_.id)),
            parameters = param.selectedParameters.map(_.map(_.parameterCode)), producer = param.producer.map(p => Seq(p.toInt)),
            laboratory = param.labo.map(l => Seq(l.toInt)), startDate = param.startDate, endDate = param.endDate, campaign = param.campaign))
            .filter(a => samples.exists(s => s.id == a.sample && s.qualitometer == a.qualitometer))
          // This is the reverse filter: a sample is written only if at least one kept analysis
          // belongs to it. Its main producer code is then resolved to a contributor; no code, or a
          // code with no contributor, leaves ProducteurPrincipal empty.
          val analysed = samples.filter(s => analyses.exists(a => a.sample == s.id && a.qualitometer == s.qualitometer))
            .map(s => s.copy(ProducteurPrincipal = s.codeProducteurPrincipal.flatMap(p => contributorDao.getALNEBEX(p.toInt))))
          // One query per station, all on a single connection. Every environmental measure of the
          // station is read, with no period filter, and the interpolator binds the id as a query
          // parameter.
          val measures = database.withConnection { implicit c =>
            param.listStation.flatMap(s =>
              SQL"SELECT * FROM mesures_environnementales WHERE codequalitometre = ${s.id}".as(EnvironnementalMeasure.parser.*))
          }
          // The timestamp has 14 digits, down to the second, so two exports of the same request
          // within one second get the same name.
          val fileName = param.requestName + "_" + DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now())
          save(jobExecutionId, param.exportPath, fileName, XmlBuilder.getXmlEDILABORAI(fileName, param.requestName,
            param.startDate, param.endDate, param.listStation, transmitter, receiver, analysed, analyses, measures))
        case _ => fail(jobExecutionId, s"ALNEBEX transmitter ${param.transmitter} or receiver ${param.receiver} not found")
      }
    )

  /** Saves the XML as fileName.xml into the directory (exportPath, else EXPORT_DIRECTORY/alnebex), unless the name leads out of it. */
  private def save(jobExecutionId: Long, exportPath: Option[String], fileName: String, xml: Node): Unit = {
    // An export path given in the parameters is used as it is; only the default is built from the
    // export directory.
    val directory = exportPath.getOrElse(ExportFileUtils.getExportDirectoryName + "/alnebex")
    FileUtil.createDir(directory)
    // On None nothing is written and the job fails, naming the rejected file name.
    ExportFileUtils.getFile(directory, fileName + ".xml") match {
      case Some(file) =>
        XML.save(file.getPath, xml, "UTF-8", xmlDecl = true)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "ALNEBEX file written", file.getPath)
      case None => fail(jobExecutionId, "Invalid ALNEBEX request name : " + fileName)
    }
  }

  /**
   * The reason goes both to the application log and to the job, with an empty detail.
   */
  private def fail(jobExecutionId: Long, message: String): Unit = {
    logUtil.error(message)
    JobLogUtil.log(jobExecutionId, JobState.ERROR, message, "")
  }

  /**
   * An exception that escapes a job is recorded on that job as an error with only its message.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
}
