/*
 * Turns agricultural declarations, syntheses, notifications and installation visits into PDF
 * reports with JasperReports, and answers JSON messages that ask for them. Each handler validates
 * the message, calls a create method, and returns a JSON string with the target path and the
 * report data, or {"error":400} when validation fails. The agri create methods unzip a Jasper
 * model into a timestamped temp folder, fill its main.jasper from the edition data serialized as
 * JSON, write the PDF, and delete the extracted folder in a finally block. exportZipEditionsJob
 * repeats that for each declaration into one shared folder, records progress, and zips the folder.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.util.HashMap

import javax.inject.Inject
import controllers.fileExport._
import domain.edition.agri.{EditionDeclaration, EditionNotif}
import domain.edition.installation.EditionInstallation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.JobLogUtil.log
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.utils.{FileUtil, JobLogUtil, MathUtil}
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JasperExportManager, JasperFillManager}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, Json}
import util.{EditionUtil, ExportFileUtils}

import scala.util.{Failure, Success, Try}

/**
 * Every collaborator is constructor-injected and implicit, so helpers that take these services
 * implicitly can receive them from this scope.
 */
class EditionController @Inject()(implicit emptyDeclarationEdition: EmptyDeclarationEdition,
                                  syntheseEdition: SyntheseEdition,
                                  installationEdition: InstallationEdition,
                                  exportTmpDao: ExportTmpDao,
                                  jobLogUtil: JobLogUtil,
                                  notifEdition: NotifEdition,
                                  database: Database,
                                  logUtil: LogUtil) {

  /**
   * Names of environment variables, not paths. They are read through sys.env at each call, and a
   * missing variable throws. Values are joined to file names by plain concatenation, so each must
   * end with a path separator.
   */
  val editionEnv = "EDITION_DIRECTORY"
  val modelsEnv = "MODELS_DIRECTORY"
  val directoryEnv = "UPLOAD_DIRECTORY"
  val exportEnv = "EXPORT_DIRECTORY"

  import fr.aquasys.utils.CommonReadUtil.idReads
  import play.api.libs.functional.syntax._
  import play.api.libs.json._

  /**
   * Tuple order is (installationType, id), the reverse of the order used by idAndModelRead.
   */
  val idAndTypeReads: Reads[(Int, Int)] = (
      (JsPath \ "installationType").read[Int] and
      (JsPath \ "id").read[Int]
    ).tupled

  /**
   * Reads a campaign code, an installation id and a user name; all three fields are required.
   */
  val installationVisitCampaignReads: Reads[(Long, Int, String)] = (
      (JsPath \ "campaignCode").read[Long] and
      (JsPath \ "idInstallation").read[Int] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * modelName may be absent; None then makes createNotifByYearWithModel look up a default model
   * for that year and exploitation.
   */
  val idExploitationYearAndModelReads: Reads[(Long, Int, Option[String])] = (
    (JsPath \ "idExploitation").read[Long] and
      (JsPath \ "year").read[Int] and
      (JsPath \ "modelName").readNullable[String]
    ).tupled

  val idAndModelRead: Reads[(Int, Option[String])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "modelName").readNullable[String]
    ).tupled

  /**
   * Unlike the single-id readers, modelName is required here, because the batch export applies one
   * model to every declaration.
   */
  val idsDeclarationsAndModelRead: Reads[(Seq[Int], String)] = (
    (JsPath \ "idsDeclarations").read[Seq[Int]] and
      (JsPath \ "modelName").read[String]
    ).tupled

  /**
   * headers, module and user are ignored. Only a validation failure gives the 400 reply;
   * exceptions from rendering, such as a missing model or env variable, propagate to the caller.
   */
  def getEmptyDeclarationEdition(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idAndModelRead).fold(
      error => {
        logUtil.error("Error validate id : " + error)
        Json.obj("error" -> 400).toString
      },
      idAndModelName => {
        val result = createEmptyDeclarationWithModel(idAndModelName._1, idAndModelName._2)
        Json.obj("targetPath" -> result._1, "edition" -> Json.toJson(result._2)).toString
      })
  }

  def getSyntheseEdition(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idAndModelRead).fold(
      error => {
        logUtil.error("Error validate id : " + error)
        Json.obj("error" -> 400).toString
      },
      idAndModelName => {
        val result = createSyntheseWithModel(idAndModelName._1, idAndModelName._2)
        Json.obj("targetPath" -> result._1, "edition" -> Json.toJson(result._2)).toString
      })
  }

  /**
   * The report data goes under the key "json" here, whereas the declaration and synthesis handlers
   * use "edition".
   */
  def getNotificationEdition(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idExploitationYearAndModelReads).fold(
      error => {
        logUtil.error("Error validate id : " + error)
        Json.obj("error" -> 400).toString
      },
      idExploitationYearAndModelName => {
        val result = createNotifByYearWithModel(idExploitationYearAndModelName._1, idExploitationYearAndModelName._2, idExploitationYearAndModelName._3)
        Json.obj("targetPath" -> result._1, "json" -> result._2).toString
      })
  }

  /**
   * Returns only the serialized declaration data (first tuple element) without rendering any PDF
   * or touching the model files.
   */
  def getEmptyDeclarationEditionJson(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error("Error validate id : " + error)
        Json.obj("error" -> 400).toString
      },
      idDeclaration => {
        val emptyDeclaration = emptyDeclarationEdition.getEmptyDeclaration(idDeclaration)
        Json.toJson(emptyDeclaration._1).toString()
      })
  }

  /**
   * Same as the empty-declaration JSON handler but serializes the first element of the synthesis
   * result.
   */
  def getFullDeclarationEditionJson(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error("Error validate id : " + error)
        Json.obj("error" -> 400).toString
      },
      idDeclaration => {
        val emptyDeclaration = syntheseEdition.getSynthese(idDeclaration)
        Json.toJson(emptyDeclaration._1).toString()
      })
  }

  /**
   * Wraps a value in single quotes for the shell and turns each inner quote into '"'"' (close,
   * quoted quote, reopen). For example a'b becomes 'a'"'"'b'.
   */
  private def shellQuote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

  // Unzips the Jasper model into a temporary directory and locates its main.jasper file
  private def extractJasperFiles(modelFileName: String, editionType: String) = {
    // Accepts names with or without the extension: "model" becomes "model.zip" and "model.zip"
    // stays unchanged.
    val modelFileNameFormatted = if(modelFileName.endsWith(".zip")) modelFileName else modelFileName + ".zip"
    val modelFile = ExportFileUtils.getModelFile(modelFileNameFormatted, editionType) match {
      case Some(mFile) => mFile
      case _ => throw new Exception("Can't find Jasper zip project on FTP : " + modelFileName)
    }
    // Parent folder of the zip, obtained by deleting the file name from its absolute path; for
    // example /models/decl.zip gives /models/.
    val zipDir = modelFile.getAbsolutePath.replace(modelFile.getName, "")
    val exportDirectory = sys.env.getOrElse(exportEnv, throw new Exception(exportEnv + " is not in .env"))
    val exportTmpDir = exportDirectory + "tmp/"
    // The millisecond suffix gives each extraction its own folder, so concurrent renders of the
    // same model do not share or delete each other's files.
    val jasperDir = exportTmpDir + modelFile.getName.replace(".zip", "") + "_" + new DateTime().getMillis
    // The zip is named without its folder, so the command relies on being run in zipDir, which is
    // passed as the working directory below.
    val zipCMD = "unzip -d " + shellQuote(jasperDir) + " " + shellQuote(modelFile.getName) + " "
    logUtil.debug("Extract jasper cmd : " + zipCMD + " in dir " + zipDir)
    FileUtil.runCMDInScript(zipDir,List(zipCMD), logUtil)
    // Only the top level of the extracted folder is searched; a main.jasper nested in a subfolder
    // of the archive is not found and raises the exception.
    val mainJapserFile = new File(jasperDir).listFiles().find(_.getName == "main.jasper") match {
      case Some(mainFile) => mainFile
      case _ => throw new Exception("Unable to find the file main.jasper on zip archive")
    }

    // Callers read the returned tuple by position: _1 the zip folder used as working directory for
    // cleanup, _2 the default output folder, _3 the compiled report path, _4 the extracted folder
    // to delete.
    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception(editionEnv + " is not in .env"))
    logUtil.debug("editionDirectoryPath : " + editionDirectoryPath + ", path mainJapserFile : " + mainJapserFile.getAbsolutePath + ", jasperDir : " + jasperDir)
    (zipDir, editionDirectoryPath, mainJapserFile.getAbsolutePath, jasperDir)
  }

  /**
   * When no model is given, a default is read from the database for this declaration. Without a
   * path the PDF goes to EDITION_DIRECTORY; the returned path is always "EDITION/" plus the file
   * name, even when a custom path was used.
   */
  def createEmptyDeclarationWithModel(id: Int, modelFileName: Option[String] = None, path: Option[String] = None): (String, EditionDeclaration) = {
    val model = modelFileName match {
      case Some(name) => name
      case _ => database.withTransaction(implicit c => EditionUtil.getDefaultModelName(id, "agriDeclaration"))
    }
    logUtil.debug("Model name for declaration : " + model)
    val extractInfos = extractJasperFiles(model, "agriDeclaration")

    // The tuple holds the report data, the output file name and the year passed to the report as
    // YEAR.
    val emptyDeclaration = emptyDeclarationEdition.getEmptyDeclaration(id)
    val targetName = emptyDeclaration._2

    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case _ => extractInfos._2 + targetName
    }
    val declarationJsonString = Json.toJson(emptyDeclaration._1).toString()
    // The data source parses the JSON from an in-memory stream, so the bytes are taken explicitly
    // as UTF-8 to keep accented text intact.
    val targetStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)
    val params = new HashMap[String, Object]()
    // The parameter map holds Objects, so the Int year is boxed before being stored.
    params.put("YEAR", Int.box(emptyDeclaration._3))
    // The finally removes the extracted model folder whether filling or export succeeds or throws;
    // the error itself still propagates.
    try {
      val jasperPrint = JasperFillManager.fillReport(extractInfos._3, params, jsonDataSource)
      // The inner finally closes the file even when PDF export fails, before the outer cleanup
      // runs.
      val outputSteam = new FileOutputStream(new File(outFile))
      try {
        JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
      } finally {
        outputSteam.close()
      }
    } finally {
      FileUtil.runCMDInScript(extractInfos._1, List("rm -rf " + shellQuote(extractInfos._4) + " "), logUtil)
    }
    ("EDITION/" + targetName, emptyDeclaration._1)
  }

  /**
   * Same flow as createEmptyDeclarationWithModel, with the "agriSynthese" model type and synthesis
   * data; the year again comes from the third tuple element.
   */
  def createSyntheseWithModel(id: Int, modelFileName: Option[String] = None, path: Option[String] = None): (String, EditionDeclaration) = {

    val model = modelFileName match {
      case Some(name) => name
      case _ =>  database.withTransaction(implicit c => EditionUtil.getDefaultModelName(id, "agriSynthese"))
    }
    logUtil.debug("Model name for synthese : " + model)
    val extractInfos = extractJasperFiles(model, "agriSynthese")

    val synthese = syntheseEdition.getSynthese(id)
    val targetName = synthese._2

    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case _ =>  extractInfos._2 + targetName
    }
    val declarationJsonString = Json.toJson(synthese._1).toString()
    val targetStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)
    val params = new HashMap[String, Object]()
    params.put("YEAR", Int.box(synthese._3))
    try {
      val jasperPrint = JasperFillManager.fillReport(extractInfos._3, params, jsonDataSource)
      val outputSteam = new FileOutputStream(new File(outFile))
      try {
        JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
      } finally {
        outputSteam.close()
      }
    } finally {
      FileUtil.runCMDInScript(extractInfos._1,List("rm -rf " + shellQuote(extractInfos._4) + " "), logUtil)
    }
    ("EDITION/" +  targetName, synthese._1)
  }

  /**
   * Uses a fixed compiled report under MODELS_DIRECTORY instead of an unzipped model, so there is
   * nothing to clean up. The tuple order is (data, file name), the reverse of the agri methods.
   */
  def createInstallationEdition(campaignCode: Long, idInstallation: Int, user: String): (EditionInstallation, String) = {
    val modelsDirectoryPath = sys.env.getOrElse(modelsEnv, throw new Exception(modelsEnv + " is not in .env"))
    val editionDirectoryPath = sys.env.getOrElse(editionEnv, throw new Exception(editionEnv + " is not in .env"))
    val fileNameJasper = modelsDirectoryPath + "installations/mainVisiteForage.jasper"

    val exportInstallation = installationEdition.getExportInstallationVisit(campaignCode, idInstallation, user)
    val declaration = exportInstallation._1
    val targetName = exportInstallation._2

    // The edition directory is created if absent, while the PDF itself is written under
    // UPLOAD_DIRECTORY.
    createDir(editionDirectoryPath)
    val outFile = sys.env.getOrElse(directoryEnv, throw new Exception(directoryEnv + " is not in .env")) + targetName

    val declarationJsonString = Json.toJson(declaration).toString()
    val targetStream = new ByteArrayInputStream(declarationJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)
    // No report parameters are supplied, so the fill receives null for the map.
    val jasperPrint = JasperFillManager.fillReport(fileNameJasper, null, jsonDataSource)
    val outputSteam = new FileOutputStream(new File(outFile))
    try {
      JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
    } finally {
      outputSteam.close()
    }
    (declaration, targetName)
  }

  /**
   * mkdir creates only the last path segment, so the parent must already exist. Any existing path,
   * even a regular file, is accepted without error.
   */
  def createDir(dirPathWithName: String) = {
    val file = new File(dirPathWithName)
    if (!file.exists) {
      if(!file.mkdir()) {
        throw new Exception("Unable to create directory : " + dirPathWithName)
      }
    }
  }

  /**
   * Batch export for a job: a None params value throws before validation. Returns the zip file
   * name relative to the temp export directory, or {"error":400} when the params do not validate.
   */
  def exportZipEditionsJob(exportTmp: ExportTmp, jobExecutionId: Long, exportType: String): String = {
    // Made implicit so createNotifEditionWithModel, which takes the job id implicitly, receives it
    // in the loop.
    implicit val jobId = jobExecutionId
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate(idsDeclarationsAndModelRead).fold(
      errors => {
        logUtil.error("Bad request : " + JsError.toJson(errors).toString())
        Json.obj("error" -> 400).toString
      },
      idsDeclarationsAndModelName => {
        // The job id suffix keeps exports started in the same minute in separate folders.
        val tmpFolderName = "export_editions_multiple_" + new DateTime().toString("dd_MM_YYYY_HH:mm") + "_" + jobExecutionId
        val dirCMD = "mkdir " + tmpFolderName
        val rmCMD = "rm -r " + tmpFolderName
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, List(dirCMD), logUtil)
        val exportDirectory = sys.env.getOrElse(exportEnv, throw new Exception(exportEnv + " is not in .env"))
        val directory = exportDirectory + "tmp/" + tmpFolderName + "/"
        // Checking for abort before each declaration lets a cancelled job stop between renders
        // rather than only at the end.
        idsDeclarationsAndModelName._1.zipWithIndex.foreach(idDeclarationWithIndex => {
          jobLogUtil.checkExecutionAbort(jobExecutionId)
          val idDeclaration = idDeclarationWithIndex._1
          val edition = Try(exportType match {
            case "exportEmpty" => createEmptyDeclarationWithModel(idDeclaration, Some(idsDeclarationsAndModelName._2), Some(directory))
            // Here the id is used as a declaration id, not as an exploitation plus year; the Int
            // is widened to Long.
            case "notification" => createNotifEditionWithModel(idDeclaration, Some(idsDeclarationsAndModelName._2), Some(directory))._1
            case "synthesis" => createSyntheseWithModel(idDeclaration, Some(idsDeclarationsAndModelName._2), Some(directory))._1
            case _ => logUtil.error("Incorrect export type, should be empty or synthetic :\n")
          })
          edition match {
            // The percentage uses integer division before rounding: with 3 declarations, the first
            // gives 100*1/3 = 33, and the last gives 100.
            case Success(any) => exportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100 * (idDeclarationWithIndex._2 + 1) / idsDeclarationsAndModelName._1.length))
            case Failure(err) =>
              // On the first failure the partial folder is deleted, the failing declaration is
              // logged on the job, and the error is rethrown, so the loop stops and no zip is
              // built.
              FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, List(rmCMD), logUtil)
              log(jobExecutionId, JobState.ERROR, "Error during export for " + exportType + " declaration : " + idDeclaration, idDeclaration.toString)
              logUtil.printError(err)
              throw err
          }
        })
        val zipCMD = "zip -r " + tmpFolderName + ".zip " + tmpFolderName
        // The folder is zipped and then removed in one script run, so only the zip remains in the
        // temp export directory.
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, List(zipCMD, rmCMD), logUtil)
        tmpFolderName + ".zip"
      }
    )
  }

  /**
   * Notification for a single declaration; the model default is chosen from the declaration id
   * under the "agriNotification" type.
   */
  def createNotifEditionWithModel(idDeclaration: Long, modelFileName: Option[String] = None, path: Option[String] = None)
                                 (implicit jobId: Long): (String, EditionNotif) = {

    val model = modelFileName match {
      case Some(name) => name
      case _ => database.withTransaction(implicit c => EditionUtil.getDefaultModelName(idDeclaration, "agriNotification"))
    }
    val extractInfos = extractJasperFiles(model, "agriNotification")

    val notif = notifEdition.getNotif(idDeclaration)
    val targetName = notif._2

    val outFile = path match {
      case Some(pathToFile) => pathToFile +  targetName
      case _ => extractInfos._2 + targetName
    }

    // Collapses each pair of backslashes in the serialized JSON into one: a value holding \ is
    // written by the serializer as \\ and reaches the data source as a single \.
    val notifJsonString = Json.toJson(notif._1).toString().replace("\\\\", "\\")
    val targetStream = new ByteArrayInputStream(notifJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)
    val params = new HashMap[String, Any]()
    // The map here is typed HashMap[String, Any], so the year is stored without explicit boxing.
    params.put("YEAR", notif._3)
    try {
      val jasperPrint = JasperFillManager.fillReport(extractInfos._3, params, jsonDataSource)
      val outputSteam = new FileOutputStream(new File(outFile))
      try {
        JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
      } finally {
        outputSteam.close()
      }
    } finally {
      FileUtil.runCMDInScript(extractInfos._1, List("rm -rf " + shellQuote(extractInfos._4) + " "), logUtil)
    }
    ("EDITION/" + targetName, notif._1)
  }

  /**
   * Notification looked up by exploitation and year instead of by declaration; the default model
   * depends on both values.
   */
  def createNotifByYearWithModel(idExploitation: Long, year: Int, modelFileName: Option[String] = None, path: Option[String] = None): (String, EditionNotif) = {

    val model = modelFileName match {
      case Some(name) => name
      case _ => database.withTransaction(implicit c => EditionUtil.getDefaultModelName(year, idExploitation,"agriNotification"))
    }
    logUtil.debug("Model name for notification : " + model)
    val extractInfos = extractJasperFiles(model, "agriNotification")

    val notif = notifEdition.getNotif(idExploitation, year)
    val targetName = notif._2

    val outFile = path match {
      case Some(pathToFile) => pathToFile + targetName
      case _ => extractInfos._2 + targetName
    }

    val notifJsonString = Json.toJson(notif._1).toString().replace("\\\\", "\\")
    val targetStream = new ByteArrayInputStream(notifJsonString.getBytes("UTF-8"))
    val jsonDataSource = new JsonDataSource(targetStream)
    val params = new HashMap[String, Any]()
    // YEAR is the requested year itself rather than a value returned with the notification data,
    // as the declaration-based method uses.
    params.put("YEAR", year)
    try {
      val jasperPrint = JasperFillManager.fillReport(extractInfos._3, params, jsonDataSource)
      val outputSteam = new FileOutputStream(new File(outFile))
      try {
        JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
      } finally {
        outputSteam.close()
      }
    } finally {
      FileUtil.runCMDInScript(extractInfos._1, List("rm -rf " + shellQuote(extractInfos._4) + " "), logUtil)
    }
    ("EDITION/" + targetName, notif._1)
  }
}
