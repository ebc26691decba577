/*
 * Builds a PDF report for one station. It unpacks a JasperReports project archive, fills a JSON
 * data source with bookmark values and data specific to the station type, and writes the filled
 * report as a PDF. exportStationJasper parses the incoming message and wraps the result of
 * exportJasperModel in a JSON string. exportJasperModel unzips the model into a timestamped
 * temporary folder and collects bookmarks from the builder for the station type. For piezometers
 * and quality points, it merges in the bookmarks of a station of the other type with the same
 * code. It then adds chronicle or sampling arrays, fills the report and exports it, removing the
 * temporary folder on success and on caught failures.
 */
package controllers.fileExport

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import javax.inject.Inject

import domain.modelExport.{ModelExportInput, StationModelExport}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.campaign.itf.CampaignDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.{PrettyAnalysisLight, QualityFilter}
import fr.aquasys.daeau.quality.itf.{QualitometerDao, SelectionDao}
import fr.aquasys.daeau.quality.operation.QualityOperation
import fr.aquasys.daeau.quality.threshold.{ParameterThreshold, ThresholdDao}
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.parameter.domain.Selection
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.constants.SandreConstants
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{DateUtil, FileUtil, PiezometryUtils, StationTypeUtil}
import model.bookmark._
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JRException, JasperExportManager, JasperFillManager}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsArray, JsNull, JsNumber, JsObject, JsString, JsValue, Json, Reads, _}
import _root_.util.ExportFileUtils

class JasperStationExportController @Inject() (implicit
                                                logUtil: LogUtil,
                                                ModelFileExportController: ModelFileExportController,
                                                ExcelBuilder: ExcelBuilder,
                                                piezoBookmarkBuilder: PiezoBookmarkBuilder,
                                                qualitoBookmarkBuilder: QualitoBookmarkBuilder,
                                                pluvioBookmarkBuilder: PluvioBookmarkBuilder,
                                                hydroBookmarkBuilder: HydroBookmarkBuilder,
                                                qualitometerDao: QualitometerDao,
                                                piezometerDao: PiezometerDaeau,
                                                stationLandmarkDao: StationLandmarkDao,
                                                piezometerMeasureDao: PiezometerMeasureDao,
                                                SieauParametersDao: SieauParametersDao,
                                                qualityDao: QualityDao,
                                                thresholdDao: ThresholdDao,
                                                parameterDao: ParameterDao,
                                                unitDao: UnitDao,
                                                methodDao: MethodDao,
                                                sandreCodeDao: SandreCodeDao,
                                                SelectionDao: SelectionDao,
                                                CampaignDao: CampaignDao
                                              ) extends Producer {

  /**
   * Decodes the request as a tuple of station id, station type, model name (without extension),
   * user and optional quality filter. The first four fields are required and stationId must be a
   * JSON number, while a missing or null qualityFilter gives None.
   */
  val jasperModelRead: Reads[(Int, String, String, String, Option[QualityFilter])] = (
    (JsPath \ "stationId").read[Int] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "modelFileName").read[String] and
      (JsPath \ "user").read[String] and
      (JsPath \ "qualityFilter").readNullable[QualityFilter]
    ).tupled

  /**
   * Returns a JSON string in every handled case. A message that does not match jasperModelRead
   * gives a 400 error body; otherwise the result is either the report path with the report data,
   * or a failed status with the error message.
   */
  def exportStationJasper(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[(Int, String, String, String, Option[QualityFilter])](jasperModelRead).fold(
      error => ErrorUtil.jsonError("Can't read inputs for Jasper export : " + error.toString, 400, logUtil = logUtil),
      {case (stationId, stationType, modelFileName, user, qualityFilter) =>
        // No date bounds are passed, so only the filter from the message restricts the data.
        exportJasperModel(stationId, stationType, modelFileName, user, None, None, qualityFilter) match {
          // Left is the success branch here. Every occurrence of UPLOAD_DIRECTORY is cut from the
          // PDF path, so with "/data/upload" the path "/data/upload/export/tmp/X_m.pdf" becomes
          // "/export/tmp/X_m.pdf". sys.env throws if the variable is unset.
          case Left((targetPath, fullJson)) =>
            Json.obj(
              "targetPath" -> targetPath.replace(sys.env("UPLOAD_DIRECTORY"), ""),
              "json" -> fullJson
            ).toString()
          // Right carries the error message and whatever report JSON existed at that point. That
          // JSON is JsNull when the failure came before the type-specific data was complete.
          case Right((error, fullJson)) =>
            Json.obj(
              "status" -> "failed",
              "message" -> error,
              "json" -> fullJson
            ).toString
        }
      }
    )
  }

  /**
   * Returns Left((pdfPath, reportJson)) on success and Right((errorMessage, reportJson)) when a
   * failure is caught inside the try. A missing model archive or a missing EXPORT_DIRECTORY is
   * thrown to the caller instead. startDate and endDate only bound the piezometric chronicle, and
   * qualityFilter only affects quality stations.
   */
  def exportJasperModel(
                         stationId: Int,
                         stationType: String,
                         modelFileName: String,
                         user: String,
                         startDate: Option[DateTime],
                         endDate: Option[DateTime],
                         qualityFilter: Option[QualityFilter]
                       ): Either[(String, JsValue), (String, JsValue)] = {
    // The archive is looked up as "<modelFileName>.zip" for the given station type; a None result
    // aborts with an exception.
    val file: File = ExportFileUtils.getModelFile(s"$modelFileName.zip", stationType)
      .getOrElse(throw new Exception(s"Can't find Jasper zip project on FTP : $modelFileName"))

    // Gets the folder holding the archive, with its trailing separator, by deleting the file name
    // from the absolute path. For example, "/models/report.zip" gives "/models/". The unzip and
    // cleanup scripts run from this folder.
    val zipDir = file.getAbsolutePath.replace(file.getName, "")

    val exportTmpDir = FileUtil.toPath(sys.env.getOrElse("EXPORT_DIRECTORY" , { throw new Exception("EXPORT_DIRECTORY is not in .env") }) + "/tmp/")

    // Gives each call its own extraction folder. Archive "report.zip" at millis 1700000000000
    // gives "<tmp>report_1700000000000", so exports started at different milliseconds never share
    // files.
    val jasperDir = exportTmpDir + file.getName.replace(".zip", "") + "_"+ new DateTime().getMillis

    // Both paths go through shellQuote, so spaces or quotes in names reach unzip as a single
    // argument. The archive is named relative to zipDir, where the script runs.
    val zipCMD = s"""unzip -d ${shellQuote(jasperDir)} ${shellQuote("./" + file.getName)} """
    FileUtil.runCMDInScript(zipDir, List(zipCMD))

    // Declared outside the try so the catch blocks can return the data built so far.
    var fullJson : JsValue = JsNull

    // Created before the try so the catch blocks can log its keys.
    val m = new MapOfBookmarks
    try {

      // Only the top level of the extracted folder is searched, and the compiled report must carry
      // the model's name. If the folder does not exist, listFiles yields null and the lookup fails
      // with a caught exception.
      val mainJasperFile = new File(jasperDir).listFiles.find(_.getName == s"$modelFileName.jasper").
        getOrElse(throw new Exception(s"Unable to find the file $modelFileName.jasper on zip archive"))

      m.init()

      val modelExportInput = ModelExportInput(user, stationId.toString, stationType, modelFileName, Some(modelFileName))
      // Loads the station record shared by all bookmark builders. None aborts the export as an
      // unknown station type.
      val stationModelExport: StationModelExport = ModelFileExportController.getStationModelExport(modelExportInput)
        .getOrElse(throw new Exception("Unknown station type"))
      StationTypeUtil.StationType(stationType) match {
        case StationTypeUtil.PIEZOMETRY =>
          piezoBookmarkBuilder.getMarkers(m, stationModelExport)

          // A quality point with the same code fills the piezometer's gaps. Its bookmarks are
          // built in a separate map and copied only where its value is non-blank and the
          // piezometer's value is blank. For example, a key blank for the piezometer and "12" for
          // the quality point ends as "12"; when both are non-blank, the piezometer's value stays.
          qualitometerDao.get(stationModelExport.code).map(s => StationModelExport.toStationModelExport(s)).foreach(qualitoFound => {
            val m2 = new MapOfBookmarks
            m2.init()
            qualitoBookmarkBuilder.getMarkers(m2, qualitoFound)
            m2.bookmarks.keys.foreach(k => {
              if(m2.get(k).trim != "") {
                if(m.get(k).trim == "") {
                  m.add(k, m2.get(k))
                }
              }
            })
          })

        case StationTypeUtil.QUALITY =>
          qualitoBookmarkBuilder.getMarkers(m, stationModelExport)

          // This is the piezometry merge in reverse: a piezometer with the same code only fills
          // the quality point's blank bookmarks.
          piezometerDao.find(stationModelExport.code).map(s => StationModelExport.toStationModelExport(s)).foreach(piezoFound => {
            val m2 = new MapOfBookmarks
            m2.init()
            piezoBookmarkBuilder.getMarkers(m2, piezoFound)
            m2.bookmarks.keys.foreach(k => {
              if(m2.get(k).trim != "") {
                if(m.get(k).trim == "") {
                  m.add(k, m2.get(k))
                }
              }
            })
          })

        case StationTypeUtil.HYDROMETRY =>
          hydroBookmarkBuilder.getMarkers(m, stationModelExport)

        case StationTypeUtil.PLUVIOMETRY =>
          pluvioBookmarkBuilder.getMarkers(m, stationModelExport)

        // No builder runs for other station types.
        case _ =>
      }

      // Flattens the bookmarks into one JSON object keyed by bookmark name. Every key containing
      // "CMS" is left out, and each value comes from getToJson.
      val json = m.bookmarks.keys
        .filterNot(_.contains("CMS"))
        .foldLeft(Json.obj())((acc, value) => acc + (value, m.getToJson(value)))

      val exportJson = StationTypeUtil.StationType(stationType) match {
        case StationTypeUtil.PIEZOMETRY =>

          // Only the first chart landmark row is used. If there is none, the measures are computed
          // without a landmark or ground altitude.
          val (landmark, groundAlti) = stationLandmarkDao.getChartLandmarks(List(stationId)).headOption.map(l =>
            (l.lastlandmark, l.groundRefAlti)
          ).getOrElse((None, None))
          // Builds the maximum-mode chronicle over the requested dates. It is the base of all four
          // piezometric arrays below.
          val maxMeasures = PiezometryUtils.getPiezoMeasures(stationId, -1, startDate, endDate, altiStatut=None, mode=Some("MAX"), initialPoint=Some(2), landmark=landmark, groundAlti=groundAlti)(piezometerMeasureDao, SieauParametersDao)

          // This is January 1 of the current year at start of day. Only measures strictly after
          // this instant go into CHRONIQUES_ANNEE.
          val startYear = new DateTime().withDayOfYear(1).withTimeAtStartOfDay().getMillis
          val maxYear = maxMeasures.filter(_.date.getMillis > startYear)
          val startEnveloppe = Some(new DateTime().withDayOfYear(1).withTimeAtStartOfDay())
          // The envelopes cover the current calendar year, from January 1 to December 31. December
          // 31 is reached as next year's first day minus one day, then passed through
          // DateUtil.setMaxDay. Both envelopes are derived from the same maxMeasures.
          val endEnveloppe = Some(DateUtil.setMaxDay(new DateTime().plusYears(1).withDayOfYear(1).minusDays(1)))
          val enveloppeMax =  PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MAX"), maxMeasures, initialPoint=Some(2), landmark=landmark, groundAlti = groundAlti, startDate = startEnveloppe, endDate = endEnveloppe)(SieauParametersDao)
          val enveloppeMin =  PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MIN"), maxMeasures, initialPoint=Some(2), landmark=landmark, groundAlti = groundAlti, startDate = startEnveloppe, endDate = endEnveloppe)(SieauParametersDao)

          // Every piezometric array here is written with NGF values through
          // piezoMeasuresNGFToJson.
          val s : JsObject = json +
            ("CHRONIQUES" -> piezoMeasuresNGFToJson(maxMeasures)) +
            ("CHRONIQUES_ANNEE" -> piezoMeasuresNGFToJson(maxYear)) +
            ("CHRONIQUES_MAX" -> piezoMeasuresNGFToJson(enveloppeMax)) +
            ("CHRONIQUES_MIN" -> piezoMeasuresNGFToJson(enveloppeMin))

          s

        case StationTypeUtil.QUALITY =>

          // The chosen selection code is set aside and removed from the DAO filter, and the
          // station id replaces any ids in the filter. Operations and analyses are therefore
          // fetched for this station only and regrouped by selection afterwards.
          val selectedSelection = qualityFilter.flatMap(f => f.selectionCode)

          val filter = qualityFilter.getOrElse(QualityFilter()).copy(stationIds = Some(Seq(stationId)), selectionCode = None)

          val operations= qualityDao.getOperations(filter)

          val analysis = qualityDao.getPrettyAnalysisLight(filter)

          // Thresholds are loaded only when the filter names one; otherwise an empty list is
          // passed on.
          val thresholds = if (filter.threshold.isDefined) thresholdDao.findParameterThresholds(filter.threshold.get) else Seq()

          // All selections are loaded only when a selection code was chosen. They supply the
          // parent check and the group names below.
          val selections = if (selectedSelection.isDefined) SelectionDao.getAll else Seq()

          // The campaign is parsed with toInt, so a non-numeric value throws and ends as a Right
          // with the exception message. CAMPAGNE is added only when the lookup for this user
          // returns a campaign with a name.
          val campaignName = if(qualityFilter.flatMap(f => f.campaign).isDefined) {
            CampaignDao.get(qualityFilter.get.campaign.get.toInt, user).flatMap(_.name)
          } else None

          val jsonWithCampaign = if (campaignName.isDefined) {
            json + ("CAMPAGNE" -> JsString(campaignName.get))
          } else json

          // Uses the flat PRELEVEMENTS layout when no selection was chosen or no selection has the
          // chosen code as parent. Otherwise analyses are grouped by child selection.
          val s : JsObject = if (selectedSelection.isEmpty || !selections.exists(_.parentCode.contains(selectedSelection.get))) {
            jsonWithCampaign + ("PRELEVEMENTS" -> qualityOperationToJson(operations, analysis, thresholds))
          } else {
            jsonWithCampaign + ("PRELEVEMENTS" -> qualityOperationWithSelectionsToJson(operations, analysis, thresholds, selectedSelection.get, selections))
          }
          s

        case _ => json
      }
      // From here on, a failure returns the complete report data with its error.
      fullJson = exportJson

      // JsonDataSource reads the whole report JSON from memory as UTF-8 bytes, and the report is
      // filled with a null parameter map.
      val fullJsonString = Json.toJson(fullJson).toString()
      val targetStream = new ByteArrayInputStream(fullJsonString.getBytes("UTF-8"))
      val jsonDataSource = new JsonDataSource(targetStream)

      val jasperPrint = JasperFillManager.fillReport(mainJasperFile.getAbsolutePath, null , jsonDataSource)
      // The PDF name combines station code and model name. A later export of the same station and
      // model therefore overwrites the earlier file.
      val targetPath = sys.env.getOrElse("EXPORT_DIRECTORY" , { throw new Exception("EXPORT_DIRECTORY is not in .env") }) + "tmp/" + stationModelExport.code + "_" + modelFileName + ".pdf"
      val output = new File(targetPath)
      val outputSteam = new FileOutputStream(output)
      // The stream is closed in finally, even when the PDF export throws.
      try {
        JasperExportManager.exportReportToPdfStream(jasperPrint, outputSteam)
      } finally {
        outputSteam.close()
      }

      // The extracted project is removed once the PDF is written; the PDF itself stays in the
      // export directory.
      FileUtil.runCMDInScript(zipDir, List(s"""rm -rf ${shellQuote(jasperDir)} """))

      // The report JSON is also saved next to the PDF, with ".json" in place of ".pdf", but only
      // when URL_UTILS contains one of the two host names tested.
      val appUrl = sys.env.getOrElse("URL_UTILS" , { throw new Exception("URL_UTILS is not in env") })
      if(appUrl.contains("dev.water-platform.example") || appUrl.contains("integration.water-platform.example")) {
        FileUtil.writeFile(targetPath.replace(".pdf", ".json"), fullJsonString)
      }

      Left((targetPath, fullJson))
    }
    catch {
      // For JasperReports fill or export errors, logs the error and the current bookmark keys,
      // removes the extraction folder and returns the message.
      case e: JRException =>
        logUtil.printError(e)
        if (m.bookmarks != null) {
          logUtil.error(s"List of keys : ${m.bookmarks.keys.toSeq.mkString(",")}")
        }
        FileUtil.runCMDInScript(zipDir, List(s"""rm -rf ${shellQuote(jasperDir)} """))
        Right((e.getMessage, fullJson))
      // Any other exception takes the same path and also prints its stack trace to standard error.
      case e: Exception =>
        e.printStackTrace()
        if (m.bookmarks != null) {
          logUtil.error(s"List of keys : ${m.bookmarks.keys.toSeq.mkString(",")}")
        }
        logUtil.printError(e)
        FileUtil.runCMDInScript(zipDir, List(s"""rm -rf ${shellQuote(jasperDir)} """))
        Right((e.getMessage, fullJson))
    }
  }

  /**
   * Treats value as a depth and negates it, so 3.5 is written as -3.5. Measures without a value
   * are dropped before any padding is added.
   */
  def piezoMeasuresToJson(measures: Seq[PiezometerChronicRawMeasure]): JsArray = {
    JsArray(
      measures.filter(_.value.nonEmpty).flatMap(m =>
        m.initialPoint.getOrElse(2) match {
          // An absent initialPoint counts as 2 and is written as "2"; every other code gets the
          // padding point. For example, value 3.5 with initialPoint 1 at 10:00:00 gives an entry
          // at 09:59:59 with valeur null and pointInitial "2", then 10:00:00 with -3.5 and "1".
          case 2 => List(m)
          // a non-initial point is preceded by an empty point one second earlier
          case _ => List(m.copy(date = m.date.minusSeconds(1), value = None, initialPoint = None), m)
        }
      ).map(m => Json.obj(
        "measureDate" -> JsString(m.date.toString("dd/MM/yyyy HH:mm:ss")),
        "valeur" -> (if (m.value.isDefined) JsNumber(BigDecimal(-m.value.get)) else JsNull),
        "pointInitial" -> JsString(m.initialPoint.getOrElse(2).toString)
      ))
    )
  }

  /**
   * Same layout as piezoMeasuresToJson, but valeur is the unsigned NGF altitude. Filtering is on
   * value, not NGF, so a measure with a value and no NGF still gives an entry with valeur null.
   */
  def piezoMeasuresNGFToJson(measures: Seq[PiezometerChronicRawMeasure]): JsArray = {
    JsArray(
      measures.filter(_.value.nonEmpty).flatMap(m =>
        m.initialPoint.getOrElse(2) match {
          // The padding copy clears NGF and initialPoint. For example, NGF 102.4 with initialPoint
          // 0 at 08:00:00 gives 07:59:59 with null and "2", then 08:00:00 with 102.4 and "0".
          case 2 => List(m)
          // a non-initial point is preceded by an empty point one second earlier
          case _ => List(m.copy(date = m.date.minusSeconds(1), NGF = None, initialPoint = None), m)
        }
      ).map(m => Json.obj(
        "measureDate" -> JsString(m.date.toString("dd/MM/yyyy HH:mm:ss")),
        "valeur" -> (if (m.NGF.isDefined) JsNumber(BigDecimal(m.NGF.get)) else JsNull),
        "pointInitial" -> JsString(m.initialPoint.getOrElse(2).toString)
      ))
    )
  }

  /**
   * Wraps a value in single quotes for the shell and turns each inner quote into '\'' (close,
   * escaped quote, reopen). For example, a'b becomes 'a'\''b'.
   */
  private def shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

  /**
   * Maps None to JSON null, so report fields stay present without a value; jsNumberNull does the
   * same for numbers through BigDecimal.
   */
  private def jsStringNull(stringOpt: Option[String]): JsValue= {
    if(stringOpt.isDefined) JsString(stringOpt.get) else JsNull
  }

  private def jsNumberNull(numberOpt: Option[Double]): JsValue= {
    if(numberOpt.isDefined) JsNumber(BigDecimal(numberOpt.get)) else JsNull
  }

  /**
   * Emits one entry per operation that has at least one analysis, with its sampling date and a
   * resultatsList. Reference lists are loaded once per call, and codes without a match give null
   * labels.
   */
  def qualityOperationToJson(operations: Seq[QualityOperation], analysis: Seq[PrettyAnalysisLight], thresholds: Seq[ParameterThreshold]): JsArray = {
    // Analyses are indexed by operation id, so each operation finds its rows without scanning all
    // analyses again.
    val analysisGroupByOperation = analysis.groupBy(_.operation)
    val remarks = sandreCodeDao.getSandreList(SandreConstants.REMARK_CODE)
    val qualifications = sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION")
    val parameters = parameterDao.getAll
    val units = unitDao.getAll
    val methods = methodDao.getAll
    JsArray(
      operations.filter(op => analysisGroupByOperation.getOrElse(op.id, List()).nonEmpty).map(op => {
        Json.obj(
          "dateprelevement"  -> JsString(op.date.toString("dd/MM/yyyy HH:mm:ss")),
          "resultatsList" -> JsArray(
            analysisGroupByOperation.getOrElse(op.id, List()).map(an => {
              // Lookups scan the lists linearly. An absent code becomes "" for string codes and
              // "0" for remark and qualification. Those two codes must parse as integers, or toInt
              // throws and the export fails.
              val method = methods.find(_.code == an.method.getOrElse(""))
              Json.obj(
                "code" -> jsStringNull(an.parameter),
                "parametre" -> jsStringNull(parameters.find(_.code == an.parameter.getOrElse("")).map(_.name)),
                "resultat" -> jsNumberNull(an.result),
                "resultatinterprete" -> jsStringNull(an.value),
                "unite" -> jsStringNull(units.find(_.code == an.unit.getOrElse("")).flatMap(_.symbol)),
                "remarque" -> jsStringNull(remarks.find(_.code == an.remark.getOrElse("0").toInt).map(_.name)),
                "qualification" -> jsStringNull(qualifications.find(_.code == an.qualification.getOrElse("0").toInt).map(_.name)),
                "methode" -> jsStringNull(method.flatMap(_.name)),
                "libmethode" -> jsStringNull(method.flatMap(_.longLabel)),
                "seuil1" -> jsNumberNull(an.threshold1),
                "seuil2" -> jsNumberNull(an.threshold2),
                "seuil3" -> jsNumberNull(an.threshold3),
                "seuil4" -> jsNumberNull(an.threshold4)
              )
            })
          )
        )
      }
      )
    )
  }

  /**
   * Produces the same result rows as qualityOperationToJson. Within each operation, though,
   * analyses are grouped by the child selection of parentSelectionCode that holds their parameter,
   * giving a selectionList of code, name and results.
   */
  def qualityOperationWithSelectionsToJson(operations: Seq[QualityOperation], analysis: Seq[PrettyAnalysisLight], thresholds: Seq[ParameterThreshold], parentSelectionCode: String, selections: Seq[Selection]): JsArray = {
    val analysisGroupByOperation = analysis.groupBy(_.operation)
    val remarks = sandreCodeDao.getSandreList(SandreConstants.REMARK_CODE)
    val qualifications = sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION")
    val parameters = parameterDao.getAll
    val units = unitDao.getAll
    val methods = methodDao.getAll

    val selectionParameters = SelectionDao.getSelectionParameters(parentSelectionCode)
    // Maps parameter code to child selection code, keeping only entries with a child code. A
    // parameter listed twice keeps its last mapping through toMap.
    val parameterToSelectionMap = selectionParameters.filter(_.childCode.nonEmpty).map(p => p.parameterCode.get -> p.childCode.get).toMap

    JsArray(
      operations.filter(op => analysisGroupByOperation.getOrElse(op.id, List()).nonEmpty).map(op => {

        val opAnalysis = analysisGroupByOperation.getOrElse(op.id, List())
        // Parameters missing from the map fall into the "divers" group. An analysis without a
        // parameter code throws, which fails the whole export.
        val groupedBySelection = opAnalysis.groupBy(a =>
          parameterToSelectionMap.getOrElse(a.parameter.getOrElse(throw new Exception("Analysis with no parameter found !")), "divers"))

        // selectionList comes from a Map, so groups follow the map's iteration order. A group's
        // name comes from the loaded selections, or is "divers" when none has that code.
        Json.obj(
          "dateprelevement"  -> JsString(op.date.toString("dd/MM/yyyy HH:mm:ss")),
          "selectionList" -> groupedBySelection.map { case (selectionCode, anas) =>
            Json.obj(
                "codeSelection" -> JsString(selectionCode),
                "nomSelection" -> JsString(selections.find(_.code == selectionCode).map(_.name).getOrElse("divers")),
                "resultatsList" -> JsArray(
                  anas.map(an => {
                    val method = methods.find(_.code == an.method.getOrElse(""))
                    Json.obj(
                      "code" -> jsStringNull(an.parameter),
                      "parametre" -> jsStringNull(parameters.find(_.code == an.parameter.getOrElse("")).map(_.name)),
                      "resultat" -> jsNumberNull(an.result),
                      "resultatinterprete" -> jsStringNull(an.value),
                      "unite" -> jsStringNull(units.find(_.code == an.unit.getOrElse("")).flatMap(_.symbol)),
                      "remarque" -> jsStringNull(remarks.find(_.code == an.remark.getOrElse("0").toInt).map(_.name)),
                      "qualification" -> jsStringNull(qualifications.find(_.code == an.qualification.getOrElse("0").toInt).map(_.name)),
                      "methode" -> jsStringNull(method.flatMap(_.name)),
                      "libmethode" -> jsStringNull(method.flatMap(_.longLabel)),
                      "seuil1" -> jsNumberNull(an.threshold1),
                      "seuil2" -> jsNumberNull(an.threshold2),
                      "seuil3" -> jsNumberNull(an.threshold3),
                      "seuil4" -> jsNumberNull(an.threshold4)
                    )
                  })
                )
              )
          }
        )
      }
      )
    )
  }

}
