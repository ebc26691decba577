/*
 * Produces quality-research export files from analysis search criteria received as JSON. The job
 * entry point and the synchronous entry point both validate a ModelResearchExportInput and call
 * exportResearch. exportResearch gathers threshold, selection, station and analysis rows, then
 * calls buildResearchDocument. That method opens an Excel model file, copies it through a
 * temporary file into a streaming workbook, fills the sheets named #RESULTATS, #SELECTION,
 * #STATIONS, #SEUILS, #INDICES, #ETATS and #RESULTATS_LIGHT, and writes the result to the
 * temporary export directory. When an ExportTmp id is given, progress is stored at 20, 50, 60 and
 * 90. exportCsvResearchFull instead writes the analysis rows straight to a flat file through
 * XLSorCSVExportController.
 */
package controllers.fileExport.researchExport

import java.io._
import javax.inject.Inject

import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import controllers.fileExport.XLSorCSVExportController
import dao.itf.AnalysisDao
import domain.modelExport.ModelResearchExportInput
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import model.bookmark.ExcelBuilder
import org.apache.poi.ss.usermodel._
import org.joda.time.DateTime
import play.api.Environment
import play.api.libs.json.{JsValue, Json}
import fr.aquasys.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.quality.domain.input.{SearchAnalysisInput, SearchIndicesInput, SearchStateInput}
import fr.aquasys.daeau.quality.itf.{IndicesDao, QualitometerDao, QualityStateDao}
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.quality.threshold.{ParameterThreshold, ThresholdDao}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.CityLight
import fr.aquasys.daeau.referentials.parameter.domain.ParameterLight
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watermass.model.WatermassLight
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import util.{ExcelBuilderUtil, ExportFileUtils}
import constants.{ExtensionTypeConstants, StationTypeConstants}
import fr.aquasys.utils.{AlgoUtil, DateUtil, ReferentialUtil, StationTypeUtil}

import scala.util.{Failure, Success, Try}

/**
 * Every constructor parameter is in the implicit list, so each is also an implicit value inside
 * the class; the implicit Environment needed by buildResearchDocument is filled from the injected
 * environment.
 */
class ResearchExportController @Inject()(implicit logUtil: LogUtil,
                                         contributorsDao: ContributorsDao, unitDao: UnitDao, parameterDao: ParameterDao,
                                         supportDao: SupportDao, fractionDao: FractionDao, ExcelBuilder: ExcelBuilder,
                                         thresholdDao: ThresholdDao, analysisDao: AnalysisDao, watershedDao: WatershedDao,
                                         sandreCodeDao: SandreCodeDao, qualitometerDao: QualitometerDao,
                                         cityDao: CityDao, environment: Environment,
                                         StationWatermassDao: StationWatermassDao,
                                         IndicesDao: IndicesDao, QualityStateDao: QualityStateDao,
                                         WatermassDao: WatermassDao, XLSorCSVExportController: XLSorCSVExportController,
                                         ExportTmpDao: ExportTmpDao) {

  /**
   * Job-driven export: the JSON stored in exportTmp.params drives exportResearch, which is passed
   * the ExportTmp id and the job id so that progress and job log lines are written. On success it
   * returns the file name; any failure is logged to the job and rethrown as an exception.
   */
  def exportQualityResearchFromExportTmp(exportTmp: ExportTmp, jobExecutionId: Long): String = {
    // A missing params value throws "No params", and Json.parse throws on malformed text; both
    // happen before any job log entry is written.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[ModelResearchExportInput].fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString, "")
        logUtil.error(error.toString())

        throw new Exception("Bad input")
      },
      exportData => {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting quality research export", "")

        // exportResearch puts the result file name in Left and the error message in Right.
        exportResearch(exportData, Some(exportTmp.id), Some(jobExecutionId)) match {
          case Left(targetPath) =>
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported with success", "")
            targetPath
          case Right(err) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export : " + err, "")
            throw new Exception("Error during Quality Research export : " + err)
        }
      }
    )
  }

  /**
   * Synchronous variant with no job log and no progress: failures come back as JSON strings
   * instead of exceptions, {"error":400} for invalid input and {"error":500,"message":...} when
   * the export fails.
   */
  def exportQualityResearchSync(message: JsValue,
                                headers: Map[String, Any],
                                module: String,
                                user: String): String = {
    message.validate[ModelResearchExportInput].fold(
      error => {
        logUtil.error("Error validate message for export with file model : °" + error)
        println(error)

        Json.obj("error" -> 400).toString()
      },
      exportData => {
        exportResearch(exportData) match {
          case Left(targetPath) =>
            // Only a bare file name comes back from buildResearchDocument, so it is prefixed here;
            // for example, report.xlsx becomes EXPORT/tmp/report.xlsx.
            Json.obj("targetPath" -> ("EXPORT/tmp/" + targetPath)).toString()
          case Right(err) =>
            Json.obj("error" -> 500, "message" -> err).toString()
        }
      }
    )
  }

  /**
   * Any Exception thrown while querying or building the document, including those from
   * buildResearchDocument, is caught and returned as Right with its message; Left holds the name
   * of the written file.
   */
  def exportResearch(exportData: ModelResearchExportInput,
                     exportTmpId: Option[Int] = None, jobExecutionId: Option[Long] = None): Either[String, String] = {
    try {
      logUtil.info("Model validation")
      jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Model validation", ""))

      // Parameter thresholds are queried only when a threshold code is set. getThresholdDetails
      // still returns Nil if that code has no threshold record, even when parameter thresholds
      // were found.
      val parameterThresholds: Seq[ParameterThreshold] = if (exportData.researchCriterias.threshold.isDefined) {
        thresholdDao.findParameterThresholds(exportData.researchCriterias.threshold.get)
      } else {
        Nil
      }
      val threshold =
        if (exportData.researchCriterias.threshold.isDefined)
          getThresholdDetails(exportData.researchCriterias.threshold.get, parameterThresholds)
        else
          Nil

      val selection = exportData.researchCriterias.selectionResults.getOrElse(Nil)
      // An empty or absent selectionResults gives an empty #SELECTION data set and skips the
      // parameter lookups.
      val selectedParamsDetails = if (!selection.isEmpty) getParameterFromSelection(selection) else Nil
      val qualitometers = qualitometerDao.getAll(exportData.researchCriterias.stations.map(x => x))
      // Maps keyed by code, so later lookups of parameter and city names do not scan the lists.
      val parameters: Map[String, ParameterLight] = AlgoUtil.makeMapCode(parameterDao.getAllLight(), (p: ParameterLight) => p.code)
      val cities: Map[String, CityLight] = AlgoUtil.makeMapCode(cityDao.getAllLight(), (p: CityLight) => p.code)

      logUtil.info("Quality researching")
      jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Quality researching", ""))
      exportTmpId.foreach(ExportTmpDao.setProgress(_, 20))

      // The column order of these headers is what getResultatsLight indexes into; moving or
      // inserting a column shifts the fields that sheet keeps.
      val headers = Seq("codebss", "commune", "nom", "dateprlv", "lieuprlv", "labo", "dateAnalyse", "codeparametre", "nomParametre",
        "resultat", "codeUnite", "nomUnite", "support", "nomSupport", "codeFraction", "nomFraction",
        "codeRemarque", "remarque", "conformite", "statut", "qualification", "producteur",
        "preleveur", "codelieu", "hydroecoregion", "bassinVersant", "x", "y", "projection", "ld", "lq", "ldDefaut", "lqDefaut", "departement").map(h => ExportedData(Some(h)))

      // Analysis rows are fetched only when researchType contains 31. Otherwise #RESULTATS and
      // #RESULTATS_LIGHT receive an empty sequence, and getResultatsLight returns empty for it.
      val formatResult: Seq[Seq[ExportedData]] = if (exportData.researchCriterias.researchType.contains(31))
        headers +: analysisDao.exportAnalysisCSV(exportData.researchCriterias)
      else
        Seq()

      logUtil.info("Formatting research results")
      jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Formatting research results", ""))
      exportTmpId.foreach(ExportTmpDao.setProgress(_, 50))

      //Remove the previous csv and xls of this result alone, as the directory also holds the other exports' files
      val previousName = exportData.resultFileName.getOrElse(exportData.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX)
      // flatMap drops any name that tmpExportFile does not resolve inside the temporary export
      // directory, so deletion never reaches outside it.
      Seq(".csv", ".xls", ".xlsx", ".xlsm").flatMap(ext => tmpExportFile(previousName + ext)).foreach(_.delete())

      logUtil.info("Building excel document")
      jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Building excel document", ""))

      val res = buildResearchDocument(exportData, formatResult, qualitometers, cities, selectedParamsDetails,
        threshold, parameters, exportData.researchCriterias, exportTmpId, jobExecutionId)

      Left(res)
    } catch {
      case e: Exception =>
        logUtil.printError(e)
        e.printStackTrace()
        Right(e.getMessage)
    }
  }

  /**
   * Loads the model workbook, writes it to the result path, and reloads that copy as an
   * XSSFWorkbook. It then wraps the copy in an SXSSFWorkbook for writing, fills each recognised
   * sheet, and writes the final file to the same path. It returns the file name with extension,
   * not a full path.
   */
  def buildResearchDocument(exportData: ModelResearchExportInput, searchAnalysisResult: Seq[Seq[ExportedData]],
                            qualitometers: Seq[Qualitometer], cities: Map[String, CityLight],
                            selection: Seq[Seq[ExportedData]], threshold: Seq[Seq[ExportedData]],
                            parameters: Map[String, ParameterLight],
                            criterias: SearchAnalysisInput,
                            exportTmpId: Option[Int] = None, jobExecutionId: Option[Long] = None)
                           (implicit environment: Environment): String = {
    // The extension is the text after the last dot, so model.xlsx gives .xlsx; a name with no dot
    // gives "." followed by the whole name.
    val ext = "." + exportData.filenameModelExport.split('.').last

    // The model is looked up among the research model files; when it is not found, the thrown
    // message reaches the caller as Right("Error there !") through exportResearch.
    val (workbook, excelFile) = ExportFileUtils.getModelFile(
      exportData.filenameModelExport, StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH) match {
      case Some(modelFile) => getWoorkbook(modelFile)
      case _ => throw new Exception("Error there !")
    }

    val resultFileName = exportData.resultFileName.getOrElse(
      exportData.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX)

    // The result name must be accepted by ExportFileUtils.getResultFile and must also resolve
    // inside the temporary export directory; otherwise the export stops before anything is
    // written.
    val outputTmp = if (ExportFileUtils.getResultFile(resultFileName, ext).isDefined) {
    tmpExportFile(resultFileName + ext).getOrElse(throw new Exception("Error here !"))
  } else {
    throw new Exception("Error here !")
  }

    logUtil.info("Temp File created : " + resultFileName + ext)
    jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Temp File created : " + resultFileName + ext, ""))
    // The model stream stays open until the workbook has been written out, and is closed only
    // afterwards.
    val fos = new FileOutputStream(outputTmp)
    try workbook.write(fos) finally fos.close()
    excelFile.close()
    logUtil.info("reading model in temp file")
    jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "reading model in temp file", ""))
    // The model copy just written is reread, so writeWorkbook starts from the template content;
    // the input stream can be closed once the XSSFWorkbook has loaded.
    val excelFile2 = new FileInputStream(outputTmp)
    val workbook2 = new XSSFWorkbook(excelFile2)
    val writeWorkbook = new SXSSFWorkbook(workbook2)
    excelFile2.close()

    // The temporary copy is removed now, and the same path is written again at the end, because
    // both use resultFileName + ext.
    outputTmp.delete()
    logUtil.info("Temp File deleted : " + resultFileName + ext)
    jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Temp File deleted : " + resultFileName + ext, ""))

    val cellStyle = writeWorkbook.createCellStyle
    val createHelper = writeWorkbook.getCreationHelper

    cellStyle.setDataFormat(createHelper.createDataFormat.getFormat("m/d/yy h:mm"))
    // Sheets are iterated on workbook2, the template that writeWorkbook wraps; fillWorksheet
    // receives both the sheet and the streaming workbook.
    val sheetIterator = workbook2.iterator

    exportTmpId.foreach(ExportTmpDao.setProgress(_, 60))

    while (sheetIterator.hasNext) {
      val currentSheet = sheetIterator.next
      val currentSheetName = currentSheet.getSheetName.trim
      logUtil.info("Current sheet : " + currentSheetName)
      jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Current sheet : " + currentSheetName, ""))
      // Names are matched exactly after trimming, and case matters. Sheets with any other name are
      // left as they are in the template.
      currentSheet.getSheetName.trim match {
        case "#RESULTATS" =>
          // False is passed as the last argument here and for #RESULTATS_LIGHT, while the other
          // sheets use fillWorksheet's default.
          ExcelBuilderUtil.fillWorksheet(searchAnalysisResult, currentSheet, writeWorkbook, logUtil, false)
          logUtil.info("Ending result sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending result sheet creation", ""))

        case "#SELECTION" =>
          ExcelBuilderUtil.fillWorksheet(selection, currentSheet, writeWorkbook, logUtil)
          logUtil.info("Ending selection sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending selection sheet creation", ""))

        case "#STATIONS" =>
          // Station, indices and states data are queried only when the template contains the
          // matching sheet.
          ExcelBuilderUtil.fillWorksheet(getQualitometersInfos(qualitometers, cities), currentSheet, writeWorkbook, logUtil)
          logUtil.info("Ending stations sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending stations sheet creation", ""))

        case "#SEUILS" =>
          ExcelBuilderUtil.fillWorksheet(threshold, currentSheet, writeWorkbook, logUtil)
          logUtil.info("Ending threshold sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending threshold sheet creation", ""))

        case "#INDICES" =>
          ExcelBuilderUtil.fillWorksheet(getIndices(criterias,  qualitometers, parameters), currentSheet, writeWorkbook, logUtil)
          logUtil.info("Ending indice sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending indice sheet creation", ""))

        case "#ETATS" =>
          ExcelBuilderUtil.fillWorksheet(getStates(criterias,  qualitometers), currentSheet, writeWorkbook, logUtil)
          logUtil.info("Ending states sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending states sheet creation", ""))

        case "#RESULTATS_LIGHT" =>
          ExcelBuilderUtil.fillWorksheet(getResultatsLight(searchAnalysisResult), currentSheet, writeWorkbook, logUtil,false)
          logUtil.info("Ending result sheet creation")
          jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending RESULTATS_LIGHT sheet creation", ""))

        case _ =>
      }
    }

    exportTmpId.foreach(ExportTmpDao.setProgress(_, 90))

    logUtil.info("Ending bookmarks replacement")
    jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Ending bookmarks replacement", ""))
    logUtil.info("Writting data to output file")
    jobExecutionId.foreach(JobLogUtil.log(_, JobState.INFO, "Writting data to output file", ""))

    // This is the path of the deleted temporary copy, and it must resolve inside the temporary
    // export directory again.
    val finalOutput = tmpExportFile(resultFileName + ext).getOrElse(throw new Exception("Invalid result file name"))
    val fos2 = new FileOutputStream(finalOutput)

    // dispose is called after the write, once the output stream is closed.
    try writeWorkbook.write(fos2) finally fos2.close()
    writeWorkbook.dispose()
    excelFile.close()

    resultFileName + ext
  }

  /**
   * Resolves a name inside the temporary export directory and compares canonical paths, so ".."
   * segments are resolved first. For example, ../other.csv ends up outside the base directory and
   * gives None.
   */
  private def tmpExportFile(fileName: String): Option[File] = {
    val base = new File(String.valueOf(ExportFileUtils.getTmpExportDirectoryName)).getCanonicalFile
    ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName, fileName)
      .filter(_.getCanonicalFile.toPath.startsWith(base.toPath))
  }

  /**
   * Tries the OOXML reader first and then the older binary reader, opening a fresh stream for the
   * second try because the first stream may be partly consumed. If both fail, both errors are
   * logged and the second is thrown. The caller must close the returned stream.
   */
  def getWoorkbook(file: File): (Workbook, FileInputStream) = {
    val fis = new FileInputStream(file)
    Try(new XSSFWorkbook(fis)) match {
      case Success(wb) => (wb, fis)
      case Failure(e1) => fis.close()
        val fis2 = new FileInputStream(file)
        Try(new HSSFWorkbook(fis2)) match {
          case Success(wb) => (wb, fis2)
          case Failure(e2) =>
            fis2.close()
            logUtil.printError(e1)
            logUtil.printError(e2)
            throw e2
        }
    }
  }

  /**
   * Builds the #INDICES rows: a header, then one row per index. Rows are sorted by station id,
   * then by start date, then by result. A missing date counts as 0 ms, so an undated index sorts
   * before any index dated after the epoch; a missing result counts as 0.
   */
  def getIndices(criterias: SearchAnalysisInput, qualitos: Seq[Qualitometer],
                 parameters: Map[String, ParameterLight]) = {
    val indices = IndicesDao.searchIndices(SearchIndicesInput(Nil, "", criterias.parameter, None, None, None, criterias.unit,
      criterias.method, criterias.producer, criterias.status, criterias.qualification, criterias.startDate, criterias.endDate,
      criterias.selectionResults), qualitos).sortWith((a, b) => if (a.stationId != b.stationId) {
        a.stationId < b.stationId
      } else {
        if (a.startDate.map(_.getMillis).getOrElse[Long](0) == b.startDate.map(_.getMillis).getOrElse[Long](0)) {
          a.result.getOrElse[Double](0) < b.result.getOrElse[Double](0)
        } else {
          a.startDate.map(_.getMillis).getOrElse[Long](0) < b.startDate.map(_.getMillis).getOrElse[Long](0)
        }
    })

    val header: Seq[ExportedData] = Seq("Code station", "Nom station", "Date", "Indice", "Statut", "Qualification", "Code Sandre", "Nom indice")
        .map(h => ExportedData(Some(h)))

    // The station code is tagged "string" so it stays text. The last column looks up the parameter
    // code in the parameters map and stays empty for unknown codes.
    header +: indices.map(indice => Seq(
      ExportedData(Some(indice.stationCode), None, Some("string")),
      ExportedData(indice.stationName),
      ExportedData(indice.startDate.map(_.toString("dd/MM/YYYY"))),
      ExportedData(indice.result.map(_.toString)),
      ExportedData(indice.status),
      ExportedData(indice.qualification),
      ExportedData(indice.parameter),
      ExportedData(indice.parameter.flatMap(parameters.get).map(_.name))
    ))
  }

  /**
   * Keeps the header row and, for each data row, copies only columns 0, 3, 7, 9, 10, 12, 14, 16,
   * 19 and 20 (codebss, dateprlv, codeparametre, resultat, codeUnite, support, codeFraction,
   * codeRemarque, statut, qualification), blanking the rest with "void" cells. An empty sequence
   * gives an empty result, and every data row needs at least 21 cells.
   */
  def getResultatsLight(anas: Seq[Seq[ExportedData]]) = {
    // The header row is kept through headOption; data rows are read by fixed index, following the
    // header column order in exportResearch.
    anas.headOption.toSeq ++ anas.drop(1).map(a =>Seq(a.head,
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      a(3),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      a(7),
      ExportedData(None, None, Some("void")),
      a(9),
      a(10),
      ExportedData(None, None, Some("void")),
      a(12),
      ExportedData(None, None, Some("void")),
      a(14),
      ExportedData(None, None, Some("void")),
      a(16),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      a(19),
      a(20),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void")),
      ExportedData(None, None, Some("void"))
    )
  )}

  /**
   * Builds the #ETATS rows, with states sorted by station id, then start date, then value (missing
   * values count as 0). A state is matched to a station by id, so a state whose station is not in
   * qualitos gets empty code and name cells.
   */
  def getStates(criterias: SearchAnalysisInput, qualitos: Seq[Qualitometer]) = {
    val codes = sandreCodeDao.getSandreList("ETATS.VALEURS")
    val states = QualityStateDao.searchStates(SearchStateInput(criterias.startDate, criterias.endDate,"",
      qualitos.map(_.code))).sortWith((a, b) => if (a.qualitometer != b.qualitometer) {
      a.qualitometer < b.qualitometer
    } else {
      if(a.startDate.map(_.getMillis).getOrElse[Long](0) == b.startDate.map(_.getMillis).getOrElse[Long](0)) {
        a.value.getOrElse[Double](0) < b.value.getOrElse[Double](0)
      } else {
        a.startDate.map(_.getMillis).getOrElse[Long](0) < b.startDate.map(_.getMillis).getOrElse[Long](0)
      }
    })

    val header = Seq("Code station", "Nom station", "Date", "Etat", "Classe", "Indice", "Commentaire")
      .map(h => ExportedData(Some(h)))

    header +: states.map(state => {
      val qualito = qualitos.find(_.id == state.qualitometer)
      Seq(
        ExportedData(qualito.map(_.code), None, Some("string")),
        ExportedData(qualito.flatMap(_.name)),
        ExportedData(state.startDate.map(_.toString("dd/MM/YYYY"))),
        ExportedData(state.stateName),
        ExportedData(state.value.map(value => ReferentialUtil.getSandreLabel("ETATS.VALEURS", value.toLong, codes))),
        ExportedData(state.value.map(v => "" + v.toInt)),
        ExportedData(state.comment))
    })
  }

  /**
   * Builds the #STATIONS rows. Watermass links, watersheds, watermasses and both TypeFR code lists
   * are loaded once and then looked up for each station; missing values become empty strings.
   */
  def getQualitometersInfos(qualitometers: Seq[Qualitometer], cities: Map[String, CityLight]): Seq[Seq[ExportedData]] = {
    val watermassLinks = StationWatermassDao.getAll(StationTypeUtil.QUALITY)
    val watersheds = AlgoUtil.makeMapId(watershedDao.getAll(), (p: Watershed) => p.id.toInt)
    val watermasses = AlgoUtil.makeMapCode(WatermassDao.getAllLight(), (p: WatermassLight) => p.id)
    val riverFr = sandreCodeDao.getSandreList("QUALITOMETRES.TYPE_FR.RIVIERE")
    val planFr = sandreCodeDao.getSandreList("QUALITOMETRES.TYPE_FR.PLAN")

    val headers = Seq("Code station", "Nom station", "Code commune", "Commune", "Riviere", "Bassin versant",
      "Code masse eau", "Masse eau", "TypeFR").map(h => ExportedData(Some(h)))

    val stationsInfos = qualitometers.map(station => {
      // Only the first watermass link found for a station is shown.
      val watermass = watermassLinks.find(_.idStation == station.id)
      // TypeFR is filled only when frType is set. A qualitometerType of 0 or none gives nothing, 1
      // uses the river list, and any other value uses the plan list; for example, frType 3 with
      // type 1 shows the river label of code 3.
      val frType = station.frType match {
        case Some(f) => station.qualitometerType.map(_.toInt).getOrElse(0) match {
          case 0 => None
          case 1 => Some(ReferentialUtil.getSandreLabel("QUALITOMETRES.TYPE_FR.RIVIERE", f.toLong, riverFr))
          case _ => Some(ReferentialUtil.getSandreLabel("QUALITOMETRES.TYPE_FR.PLAN", f.toLong, planFr))
        }
        case _ => None
      }
      Seq (
        ExportedData(Some(station.code), None, Some("string")),
        ExportedData(Some(station.name.getOrElse(""))),
        ExportedData(Some(station.townCode.getOrElse("")), None, Some("string")),
        ExportedData(Some(station.townCode.flatMap(cities.get).flatMap(city => city.name).getOrElse(""))),
        ExportedData(Some(station.river.getOrElse(""))),
        ExportedData(Some(station.watershed.flatMap(w => watersheds.get(w.toInt)).flatMap(ws => ws.name).getOrElse(""))),
        ExportedData(Some(watermass.map(_.watermassCode).getOrElse("")), None, Some("string")),
        ExportedData(Some(watermass.flatMap(w => watermasses.get(w.watermassCode)).flatMap(w => w.name).getOrElse(""))),
        ExportedData(Some(frType.getOrElse(""))))
    })

    headers +: stationsInfos
  }

  /**
   * Gives Nil when the threshold code has no record. Otherwise each parameter threshold becomes
   * one row, and the unit symbol and parameter name are fetched from the DAOs for each row.
   */
  def getThresholdDetails(thresholdCode: Int, parameterThresholds: Seq[ParameterThreshold]) = {
    val threshold = thresholdDao.get(thresholdCode)
    if(threshold.isDefined) {
      val headers = Seq("Libelle seuil", "Code parametre", "Parametre", "Valeur1", "Valeur2", "Valeur3", "Valeur4",
        "Code unite", "Unite").map(h => ExportedData(Some(h)))

      val data = parameterThresholds.map(p => {
        val unit = unitDao.getUnit(p.unit.getOrElse(""))
        val unitName = unit match {
          case Some(u) => u.symbol.getOrElse("")
          case None => ""
        }
        val paramName = parameterDao.get(p.parameterCode.getOrElse("")) match {
          case Some(param) => param.name
          case None => ""
        }

        Seq(ExportedData(Some(threshold.get.name)),
          ExportedData(p.parameterCode),
          ExportedData(Some(paramName)),
          ExportedData(Some(p.threshold1.getOrElse("").toString)),
          ExportedData(Some(p.threshold2.getOrElse("").toString)),
          ExportedData(Some(p.threshold3.getOrElse("").toString)),
          ExportedData(Some(p.threshold4.getOrElse("").toString)),
          ExportedData(p.unit),
          ExportedData(Some(unitName)))
      })

      headers +: data
    } else {
      Nil
    }
  }

  /**
   * One row per selected code, with its label from parameterDao; the label cell stays empty when
   * the code is unknown.
   */
  def getParameterFromSelection(selectedParams: Seq[String]) = {
    val headers = Seq(ExportedData(Some("Code paramètre")), ExportedData(Some("Libelle")))

    val data = selectedParams map (param => {
      val paramLabel = parameterDao.get(param).map(p => p.name)
      Seq(ExportedData(Some(param)), ExportedData(paramLabel))
    })

    headers +: data
  }

  /**
    * Export the research results in full format to a file of the requested type
    * @param message Json input from rabbit message received (Contains search criterias)
    * @param headers headers of rabbit message
    * @param module Rabbit module name for synchronous export
    * @param user User who launch the export
    * @return Json containing the result path of the export
    */
  def exportCsvResearchFull(message: JsValue,
                            headers: Map[String, Any],
                            module: String, user: String): String ={

    message.validate[ModelResearchExportInput].fold(
      error => {
        logUtil.error("Error validating type or ids from message : °" + error)
        Json.obj("error" -> 400).toString()
      },
      exportData => {
        // fileType defaults to csv. For example, resultFileName res.csv with fileType xlsx gives
        // res.csv.csv, then res.csv, then res.xlsx; no resultFileName gives
        // export_search_full.xlsx. Every ".csv" in the name is replaced, not only the last.
        val extension = exportData.fileType.getOrElse("csv")
        val fileName = (exportData.resultFileName.getOrElse("export_search_full") + ".csv").replace(".csv.csv", ".csv")
          .replace(".csv", "." +  extension)
        val previousFile = tmpExportFile(fileName)
        // Any earlier file with the same name is removed first; names that resolve outside the
        // temporary directory give None and are not touched.
        if(previousFile.isDefined) previousFile.get.delete()

        val headers = Seq("codebss", "commune", "nom", "dateprlv", "lieuprlv", "labo", "dateAnalyse", "codeparametre",
          "nomParametre", "resultat", "codeUnite", "nomUnite", "support", "nomSupport", "codeFraction", "nomFraction",
          "codeRemarque", "remarque", "conformite", "statut", "qualification", "producteur",
          "preleveur", "codelieu", "hydroecoregion", "bassinVersant", "x", "y", "projection", "ld", "lq", "ldDefaut",
          "lqDefaut", "departement").map(h => ExportedData(Some(h)))

        println("Launch export : " + DateUtil.getDateWithHour(new DateTime()))
        // Unlike exportResearch, this runs without checking researchType, so the analysis rows are
        // always fetched.
        val searchResult: Seq[Seq[ExportedData]] = analysisDao.exportAnalysisCSV(exportData.researchCriterias)

        println("transform to byte : " + DateUtil.getDateWithHour(new DateTime()))

        // The whole file is built in memory as bytes before anything is written.
        val result = XLSorCSVExportController.exportFile(extension, headers +: searchResult)

        println("Write file : " + DateUtil.getDateWithHour(new DateTime()))

        // A name that resolves outside the temporary directory throws here, and the exception
        // reaches the caller instead of becoming an error JSON.
        val file = Some(tmpExportFile(fileName).getOrElse(throw new Exception("Invalid result file name")))
        val targetPath = file.get.getAbsolutePath
        val bos = new BufferedOutputStream( new FileOutputStream(file.get))

        try bos.write(result) finally bos.close()
        println("return result : " + DateUtil.getDateWithHour(new DateTime()))

        // The returned path is made relative by removing the UPLOAD_DIRECTORY value. For example,
        // /data/upload/EXPORT/tmp/x.csv with /data/upload becomes /EXPORT/tmp/x.csv. sys.env
        // throws NoSuchElementException when the variable is not set.
        Json.obj("targetPath" -> targetPath.replace(sys.env("UPLOAD_DIRECTORY"), "")).toString()
      }
    )
  }

}
