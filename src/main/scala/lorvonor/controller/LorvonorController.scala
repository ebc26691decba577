/*
 * Runs the Lorvonor export job received on EXPORT_LORVONOR_JOB. execute reads the job id and then
 * validates the filter. It builds the WHERE clause and its bound parameters from the filter fields
 * that are present, loads the matching analyses in one query and writes them to a timestamped JSON
 * file. Every outcome it handles itself is reported to the job log through JobLogUtil under that
 * job id. handleError records only an exception's message.
 */
package lorvonor.controller

import anorm._
import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import javax.inject.{Inject, Singleton}
import lorvonor.model.{AnalysisFull, LorvonorFilter}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}
import util.ExportFileUtils

@Singleton
class LorvonorController @Inject()(implicit LogUtil: LogUtil, database: Database) extends Model {

  override def getRoutingKey(): String = EXPORT_LORVONOR_JOB

  /**
   * Writes the analyses of the stations' operations of the chosen producers whose samples were taken over the period (each
   * bound only when given) as a JSON array of AnalysisFull. The file, siretEmetteur_siretDestinataire_timestamp.json,
   * goes into exportDirectory, else into EXPORT_DIRECTORY/lorvonor. No mail is sent.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // as throws a JsResultException when the message has no valid JobParameters. In that case
    // execute ends before anything is logged against a job id.
    val jobExecutionId = message.as[JobParameters].jobExecutionId
    (message \ "parameters").validate[LorvonorFilter].fold(
      error => {
        logUtil.error("Error validate Lorvonor filter : " + error)
        // On an invalid filter, the job is marked ERROR with the validation errors as JSON, and no
        // query runs.
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validate Lorvonor filter", JsError.toJson(error).toString())
      },
      filter => {
        // Each present filter field gives one clause and its bound parameter, and flatten drops
        // the absent ones. With only startDate, the query gets just " and p.datedebut >=
        // {startDate}". Both date bounds test the sampling's start date, inclusively. Only the
        // clause text is spliced into the SQL, while the values stay bound parameters.
        val criteria: Seq[(String, NamedParameter)] = Seq(
          filter.idProducteur.map(ids => "qpo.codeproducteur IN ({producers})" -> (("producers" -> ids): NamedParameter)),
          filter.startDate.map(d => "p.datedebut >= {startDate}" -> (("startDate" -> d.toDate): NamedParameter)),
          filter.endDate.map(d => "p.datedebut <= {endDate}" -> (("endDate" -> d.toDate): NamedParameter))
        ).flatten
        // parser.* reads every row into a list before the connection is released, so the whole
        // export sits in memory.
        val analyses = database.withConnection { implicit c =>
          // When the analysis has no value, coalesce falls back to the operation's or the main
          // sampling values. Qualification then defaults to '4' and status to '1'. dateanalyse is
          // selected twice so that AnalysisFull receives it again as heureanalyse. Ordering by
          // station, sampling and analysis number makes the file's order repeatable.
          SQL(s"""select a.numanalyse::double precision numanalyse, a.numprelevement, a.codequalitometre, a.dateanalyse, a.dateanalyse heureanalyse,
                    qpo.codeproducteur, a.codelabo, a.accreditation, a.resultat, a.codeparametre, a.codeunite, a.coderemarque,
                    coalesce(a.codelieu, p.codelieuprincipal) as codelieu, a.codedifficulte,
                    coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification, a.codemethode,
                    coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                    p.codemethodefractionprincipal codemethodefraction, p.codesupportprincipal as codesupport,
                    coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure, a.commentaireanalyse,
                    a.commentaireresultat, a.numechantillon, a.incertitudeanalytique, a.codesolvant, a.resultatref,
                    a.limitequantification, a.limitedetection, a.seuilsaturation, a.volumefiltre
                  from chroniques_analyses a, prelevements p, qualitometres_points_operations qpo
                  where a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre
                    and p.codeoperation = qpo.codeoperation and a.codequalitometre = qpo.codequalitometre
                    ${criteria.map(" and " + _._1).mkString}
                  order by a.codequalitometre, a.numprelevement, a.numanalyse""")
            .on(criteria.map(_._2): _*).as(AnalysisFull.parser.*)
        }
        val fileName = s"${filter.siretNumberEmetteur}_${filter.siretNumberDestinataire}_${
          DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now())
        }.json"
        // Without an exportDirectory in the filter, files go under the "lorvonor" folder of the
        // shared export directory.
        val directory = filter.exportDirectory.getOrElse(ExportFileUtils.getExportDirectoryName + "/lorvonor")
        FileUtil.createDir(directory)
        // getFile can yield None for the name built above. That case is reported as an ERROR and
        // no file is written.
        ExportFileUtils.getFile(directory, fileName) match {
          case Some(file) =>
            // The whole array is written in one call, and SUCCESS is logged with the file's path.
            FileUtil.writeFile(file.getPath, Json.toJson(analyses).toString())
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Lorvonor file written", file.getPath)
          case None =>
            logUtil.error("Invalid Lorvonor file name : " + fileName)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid Lorvonor file name", fileName)
        }
      }
    )
  }

  /**
   * Only the exception's message is recorded, with an empty detail.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
}
