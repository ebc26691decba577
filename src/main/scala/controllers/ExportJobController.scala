/*
 * Runs OASIS export jobs. execute accepts parameters for one exploitation or for several, and
 * writeOasisFile builds and saves each exploitation's XML. It draws on the exploitation's survey
 * declaration, its record and the synthesis from SyntheseEdition, and OasisBuilder makes the node.
 * With several exploitations the files go into a folder named after the request, which a shell
 * script zips and then removes. Each outcome is logged on the job: success with the written path,
 * or an error for invalid input, a file name outside the directory, or an exploitation whose file
 * could not be built.
 */
package controllers

import api.Model
import controllers.ExportController.{isInside, shellArg}
import controllers.fileExport.SyntheseEdition
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.FileUtil
import javax.inject.{Inject, Singleton}
import oasis.model.{OasisExportInput, OasisExportsInput}
import oasis.util.OasisBuilder
import play.api.libs.json.{JsError, JsSuccess, JsValue}
import util.ExportFileUtils

import scala.xml.XML

@Singleton
class ExportJobController @Inject()(implicit LogUtil: LogUtil, declarationDao: DeclarationDao, exploitationDao: ExploitationDao,
                                    syntheseEdition: SyntheseEdition, oasisBuilder: OasisBuilder) extends Model {

  override def getRoutingKey(): String = EXPORT_OASIS_JOB

  /**
   * The OASIS export of one exploitation (OasisExportInput) or of several (OasisExportsInput): the synthesis of each
   * one's declaration in the survey as an OASIS XML file, in EXPORT_DIRECTORY/oasis; several files are zipped in
   * <fileName>.zip. An exploitation without a declaration in the survey is logged and gets no file.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // as, unlike validate, throws when the job parameters are invalid, so such a message never
    // reaches the match below.
    val job = message.as[JobParameters]
    val directory = ExportFileUtils.getExportDirectoryName + "/oasis"
    // Both input forms are tried on the same parameters; when both validate, the
    // single-exploitation case comes first and wins.
    val parameters = message \ "parameters"
    (parameters.validate[OasisExportInput], parameters.validate[OasisExportsInput]) match {
      case (JsSuccess(input, _), _) =>
        FileUtil.createDir(directory)
        // The input's user is preferred to the job's, and the login is empty when neither is set.
        // The name function ignores the exploitation, so the file takes input.fileName, with
        // ".xml" added only if missing.
        writeOasisFile(input.surveyId, input.exploitationId, input.senderCode, input.recipientCode,
          input.user.orElse(job.user).getOrElse(""), directory, _ => input.fileName, job.jobExecutionId)
          .foreach(path => JobLogUtil.log(job.jobExecutionId, JobState.SUCCESS, "OASIS file written", path))
      // The name is checked before anything is removed, so a name leading out of the directory
      // causes nothing to be deleted or written.
      case (_, JsSuccess(input, _)) if !isInside(directory, input.fileName.stripSuffix(".xml")) =>
        logUtil.error("Invalid OASIS file name : " + input.fileName)
        JobLogUtil.log(job.jobExecutionId, JobState.ERROR, "Invalid OASIS file name", input.fileName)
      case (_, JsSuccess(input, _)) =>
        // "export.xml" and "export" both give the folder export and the archive export.zip.
        val name = input.fileName.stripSuffix(".xml")
        // The folder and the zip of an earlier run go first, so the zip holds only this run's files
        List(name, name + ".zip").foreach(path => FileUtil.rmFiles(directory + "/" + path))
        FileUtil.createDir(directory + "/" + name)
        // Each file is named after the request and the exploitation's codification, or its id when
        // it has none: with request "export", exploitation 42 coded "C7" gives export_C7.xml, and
        // without a code export_42.xml.
        input.exploitationIds.foreach(id => writeOasisFile(input.surveyId, id, input.senderCode, input.recipientCode,
          input.user.orElse(job.user).getOrElse(""), directory + "/" + name,
          exploitation => name + "_" + exploitation.codification.getOrElse(id.toString), job.jobExecutionId))
        // Both names pass through shellArg before reaching the shell commands, and the folder is
        // removed once the zip command has run.
        FileUtil.runCMDInScript(directory, List(s"zip -r ${shellArg(name + ".zip")} ${shellArg(name)}", s"rm -r ${shellArg(name)}"), LogUtil)
        // Success is logged even when some exploitations got no file; each of those was already
        // logged as an error.
        JobLogUtil.log(job.jobExecutionId, JobState.SUCCESS, "OASIS files written", directory + "/" + name + ".zip")
      // A JsResult is either JsSuccess or JsError, so this case covers all that remain: both
      // validations failed, and both error sets are logged together.
      case (error: JsError, errors: JsError) =>
        logUtil.error("Error validate OASIS export input : " + JsError.toJson(error ++ errors))
        JobLogUtil.log(job.jobExecutionId, JobState.ERROR, "Error validate OASIS export input", "")
    }
  }

  /** Writes the exploitation's OASIS file, named by fileName, into directory; its path, or None when nothing is written. */
  private def writeOasisFile(surveyId: Int, exploitationId: Int, senderCode: String, recipientCode: String, login: String,
                             directory: String, fileName: ExploitationWithLinks => String, jobExecutionId: Long): Option[String] = {
    // Each step yields an Option, and the first None stops the chain: no declaration for the
    // exploitation in the survey, no exploitation, a null node, or a name that getFile rejects.
    val file = for {
      declaration <- declarationDao.getByExploitationAndSurvey(exploitationId, surveyId)
      exploitation <- exploitationDao.getExploitation(exploitationId)
      name = fileName(exploitation)
      // Option(...) turns a null node from the builder into None; only the first element of the
      // synthesis is used.
      node <- Option(oasisBuilder.getOasisNode(syntheseEdition.getSynthese(declaration.idDeclaration)._1, surveyId, senderCode,
        recipientCode, declaration, exploitation, name, login))
      file <- ExportFileUtils.getFile(directory, if (name.endsWith(".xml")) name else name + ".xml")
    } yield {
      XML.save(file.getPath, node, "UTF-8", xmlDecl = true)
      file.getPath
    }
    // Every cause of None ends here with the same message, so the log does not tell which step
    // failed.
    if (file.isEmpty) {
      logUtil.error(s"Declaration of exploitation $exploitationId in survey $surveyId, sender or recipient not found")
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Declaration, sender or recipient not found for exploitation", exploitationId.toString)
    }
    file
  }

  /**
   * An exception that escapes the job is recorded on it with its message and an empty detail.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
}
