/*
 * Fills an Excel template for one station. Template cells whose text starts with "#" are
 * bookmarks, replaced either by a single value from the bookmark map or by a table of measures,
 * quality analyses, indices or states fetched through the injected DAOs. buildDocument copies the
 * template to a temporary file, reopens it, scans every sheet column by column and hands each
 * bookmark to manageTabBookmark. A returned count above one means a table was written and its
 * columns are skipped; otherwise the cell gets the map value. manageTabBookmark decodes the
 * bookmark text into a data type, grouping, elevation mode and date window, and most measure
 * tables go through setMeasures and getMeasures, which dispatch on station type.
 */
package model.bookmark

import java.io._
import javax.inject.Inject

import constants.StationTypeConstants
import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import dao.itf.AnalysisExcelDao
import domain.modelExport.StationModelExport
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.piezometry.chartOptions.PiezometerChartOptionsDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.quality.domain.input.SearchIndicesInput
import fr.aquasys.daeau.quality.itf.{IndicesDao, QualityStateDao}
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils._
import fr.aquasys.utils.DateUtil
import org.apache.poi.ss.usermodel._
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.Environment
import util.{AquasysCellStyle, ExcelBuilderUtil, ExportUtil}
import util.ExportFileUtils.{createTmpFile, getModelFile, getResultFile}

import scala.util.Try
import scala.util.control.Breaks._

/**
 * The DAOs and the controller arrive as implicit constructor parameters and are used directly by
 * the bookmark handlers below.
 */
class ExcelBuilder @Inject()()(implicit logUtil: LogUtil,
                               environment: Environment,
                               analysisExcelDao: AnalysisExcelDao,
                               pluvioChronicDao: PluvioChronicDao,
                               HydroChronicDao: HydroChronicDao,
                               piezometerMeasureDao: PiezometerMeasureDao,
                               QualityStateDao: QualityStateDao,
                               SandreCodeDao: SandreCodeDao,
                               IndicesDao: IndicesDao,
                               ParameterDao: ParameterDao,
                               ExportStationMeasuresController: ExportStationMeasuresController,
                               PiezometerChartOptionsDao: PiezometerChartOptionsDao,
                               SieauParametersDao: SieauParametersDao) {

  private val formatter = DateTimeFormat.forPattern("dd/MM/YYYY")
  private val formatterWithHour = DateTimeFormat.forPattern("dd/MM/YYYY hh:mm:ss")

  /**
   * Bookmarks starting with "#" followed by any of these prefixes are not filled: the cell just
   * loses its leading "#". The match is a prefix test, so "PLUVIO_" covers every "#PLUVIO_..."
   * bookmark.
   */
  private val notImplementedKeys = Seq (
    "PLUVIO_",
    "CHRONIQUE_ANNEE", "CHRONIQUE_ANNEE_NGF", "BATTEMENT_NGF",
    "CHRONIQUE_ANNEE_DATE_TEXTE",
    "HISTORIQUE_ANNEE_NGF", "HISTORIQUE_ANNEE_MAX_NGF",
    "ANNEE", "MAX_CHRONIQUES", "MIN_CHRONIQUES", "DELTA_CHRONIQUES", "DATA_ANNEE", "MAX_DATA_", "MIN_DATA_", "DELTA_DATA_",
    "LISTE_OP", "RESULTAT", "MAX_ANALYSES", "MIN_ANALYSES", "DELTA_ANALYSES", "NB_ANALYSES", "ANNEE_DEBUT_ANALYSES", "ANNEE_FIN_ANALYSES")

  /**
   * Values of these bookmarks are always written with the "string" format, even when they match
   * the number pattern; a code such as "01053" would otherwise be classed as "number".
   */
  val forceStringKeys = Seq("C_COMMUNE", "DEPARTEMENT", "NB_ANALYSES", "CODE_BSS", "C_HER_NIVEAU1",
    "C_HER_NIVEAU2", "C_BASSIN_VERSANT", "C_BASSIN_VERSANT2", "C_BASSIN_VERSANT3", "C_BASSIN_VERSANT4")

  /**
   * Returns the filled workbook as bytes, or an empty array when no template exists for the model
   * and station type or when getResultFile gives nothing. Start and end dates bound the measure
   * tables.
   */
  def buildDocument(stationModelExport: StationModelExport, mapOfBookmarks: MapOfBookmarks,
                    model: String, outputFilename: String, extension: String,
                    startDate: Option[DateTime], endDate: Option[DateTime]): Array[Byte] = {
    getModelFile(model, stationModelExport.stationType) match {
      case Some(modelFile) => {
        var excelFile = new FileInputStream(modelFile)
        var workbook = WorkbookFactory.create(excelFile)

        // Only the presence of the result file is checked; its content is not used below.
        val streamResult = getResultFile(outputFilename, "." + extension)
        if (streamResult.isDefined) {

          // The template is written unchanged to a temporary file, which is reopened below and
          // deleted once the bytes are produced.
          val outputTmp = createTmpFile(outputFilename, "." + extension)
          logUtil.info("Temporary file created : " + outputFilename)
          val fos = new FileOutputStream(outputTmp)
          try workbook.write(fos) finally fos.close()
          excelFile.close()

          // Only piezometers get chart options, taking the first entry whose data type contains
          // "-1"; its statistics window bounds the statistic and monthly-history tables.
          val scaleOptions = stationModelExport.stationType.toLowerCase match {
            case StationTypeConstants.STATION_TYPE_PIEZOMETER =>
              PiezometerChartOptionsDao.getOptions(stationModelExport.code).find(_.dataType.contains("-1"))
            case _ => None
          }

          // The try/finally closes the temporary file's stream even when a bookmark handler
          // throws, but the temporary file is then not deleted.
          excelFile = new FileInputStream(outputTmp)
          val result = try {
          workbook = WorkbookFactory.create(excelFile)
          val ACS = new AquasysCellStyle(workbook)
          // A date style with the "m/d/yy h:mm" format, passed to manageTabBookmark.
          val cellStyle: CellStyle = workbook.createCellStyle();
          val createHelper = workbook.getCreationHelper()
          cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));

          val sheetNumber = workbook.getNumberOfSheets
          // Within a sheet the scan runs column by column, and inside each column row by row, so a
          // table written at a bookmark is in place before the cells to its right are read.
          for (sheetIndex <- 0 until sheetNumber) {
            val currentSheet = workbook.getSheetAt(sheetIndex)
            logUtil.debug("Current sheet : " + currentSheet.getSheetName)
            var stopSheetTreatment = false
            var rowIndex = 0
            var colIndex = 0
            var colMax = 100
            // colMax starts at 100 and grows to the largest getLastCellNum seen. Columns 0 to 100
            // are therefore always visited unless "#STOP" is met.
            while (colIndex <= colMax && !stopSheetTreatment) {
              breakable {
                // The last row number is reread on every pass, so rows added by a table written in
                // this column are scanned as well.
                while (rowIndex <= currentSheet.getLastRowNum && !stopSheetTreatment) {
                  val currentRow = currentSheet.getRow(rowIndex)
                  if (currentRow != null) {
                    colMax = if (colMax < currentRow.getLastCellNum) currentRow.getLastCellNum else colMax
                    val currentCell = currentRow.getCell(colIndex)
                    if (currentCell != null) {
                      currentCell.getCellType match {
                        case CellType.STRING =>
                          val cellContent = currentCell.getStringCellValue
                          // Only string cells starting with "#" are touched; all other cells are
                          // left as they are.
                          if (cellContent.startsWith("#")) {
                            // "#STOP" blanks its own cell and ends the scan of this sheet only;
                            // the following sheets are still processed.
                            if (cellContent == "#STOP") {
                              currentCell.setCellValue("")
                              stopSheetTreatment = true
                            } else if (cellContent == "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE" || !notImplementedKeys.exists(key => cellContent.startsWith("#" + key))) {
                              val tabCols = manageTabBookmark(currentCell, cellStyle, cellContent, stationModelExport,
                                mapOfBookmarks, ACS, startDate, endDate, scaleOptions)
                              // A table bookmark fills several columns: skip them
                              if (tabCols > 1) {
                                // Breaking out of the row loop ends this column. The outer loop
                                // then adds one more, so a three-column table at column 2 resumes
                                // the scan at column 5. Rows below the table in this column are
                                // not scanned.
                                colIndex += tabCols - 1
                                break
                              }
                              // Reached when manageTabBookmark returns 0, for a bookmark that is
                              // not a table or a monthly history with no data; the text after "#"
                              // is the map key.
                              val bookmark = cellContent.substring(1)
                              val value = mapOfBookmarks.get(bookmark)
                              val format =
                                if (forceStringKeys.contains(bookmark)) Some("string")
                                else value match {
                                // Accepts optional minus, digits with an optional decimal part, or
                                // a leading-dot decimal: "-12.5" and ".5" become numbers, while
                                // "12." and "1e3" stay strings.
                                case x if x.matches("-?(\\d+(\\.\\d+)?|\\.\\d+)") => Some("number")
                                case _ => Some("string")
                              }
                              ExcelBuilderUtil.makeCellValue(value, currentCell, ACS, format)
                            } else {
                              // Not-implemented bookmarks keep their text without the "#", e.g.
                              // "#ANNEE" becomes "ANNEE".
                              currentCell.setCellValue(cellContent.drop(1))
                            }
                          }
                        case _ =>

                      }
                    }
                  }
                  rowIndex = rowIndex + 1
                }
              }
              rowIndex = 0
              colIndex = colIndex + 1
            }
          }

          // The whole workbook is serialized in memory and returned as the result of the try
          // block.
          val bos = new ByteArrayOutputStream()
          workbook.write(bos)
          bos.close()
          bos.toByteArray
          } finally excelFile.close()

          logUtil.info("File deleting " + outputTmp)
          new File(outputTmp.toString).delete()

          result

        } else {
          // Without a result file the template stream is closed and nothing is produced.
          excelFile.close()
          Array.empty[Byte]
        }
      }
      // No template found for this model and station type.
      case _ => Array.empty[Byte]
    }
  }


  /**
   * Writes the table that a bookmark names at the bookmark's cell and returns how many columns it
   * spans, or 0 when the bookmark is not a table here or the monthly history is empty. Unknown
   * return-period names, non-integer "#DATA_", "#ETAT_" codes and unreadable "#ANALYSES" years
   * throw.
   */
  def manageTabBookmark(currentCell: Cell, cellStyle: CellStyle, cellContent: String,
                        s: StationModelExport, mapOfBookmarks: MapOfBookmarks, ACS: AquasysCellStyle,
                        startDate: Option[DateTime], endDate: Option[DateTime],
                        scaleOptions: Option[fr.aquasys.daeau.piezometry.chartOptions.PiezometerChartOptions]): Int = {
    // Data type used when the bookmark does not name one: -1 for piezometry, 4 for hydrometry, 1
    // for pluviometry, 0 otherwise.
    val defaultType = StationTypeUtil.StationType(s.stationType) match {
      case StationTypeUtil.PIEZOMETRY => -1
      case StationTypeUtil.HYDROMETRY => 4
      case StationTypeUtil.PLUVIOMETRY => 1
      case _ => 0
    }
    // Pluviometry measures are summed per group, other types take the maximum.
    val defaultGroup = StationTypeUtil.StationType(s.stationType) match {
      case StationTypeUtil.PLUVIOMETRY => "SUM"
      case _ => "MAX"
    }
    // displayCote is 1 for the "_NGF" variants and 2 for the plain ones, throughout this method.
    if( cellContent == "#CHRONIQUES_NGF" || (cellContent == "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE") || (cellContent == "#CHRONIQUES_NGF_DATE_TEXTE") ){
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType,defaultType, Some(defaultGroup), Some(1), startDate, endDate)
    }else if( cellContent == "#CHRONIQUES" || (cellContent == "#CHRONIQUES_DATE_TEXTE") || (cellContent == "#TAB_MESURES") ){
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(2), startDate, endDate)
    }else if(cellContent == "#CHRONIQUE_STAT_Moyenne" || cellContent == "#CHRONIQUE_STAT_Moyenne_NGF"){
      // Statistic bookmarks keep only valid measures and compute over the chart options'
      // statistics window, while the start and end dates still bound the output.
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("AVERAGE"), if(cellContent.endsWith("_NGF")) Some(1) else Some(2), startDate, endDate, Some(true),
        scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate))
    }else if(cellContent == "#CHRONIQUE_ENVELOPPE_MINI" || cellContent == "#CHRONIQUE_ENVELOPPE_MINI_NGF"){
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_MIN"), if(cellContent.endsWith("_NGF")) Some(1) else Some(2), startDate, endDate, Some(true),
        scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate))
    }else if(cellContent == "#CHRONIQUE_ENVELOPPE_MAXI" || cellContent == "#CHRONIQUE_ENVELOPPE_MAXI_NGF"){
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_MAX"), if(cellContent.endsWith("_NGF")) Some(1) else Some(2), startDate, endDate, Some(true),
        scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate))
    }else if(cellContent == "#CHRONIQUE_ENVELOPPE_MOYENNE" || cellContent == "#CHRONIQUE_ENVELOPPE_MOYENNE_NGF"){
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_AVERAGE"), if(cellContent.endsWith("_NGF")) Some(1) else Some(2), startDate, endDate, Some(true),
        scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate))
    }else if(cellContent.startsWith("#DATA_")){
      val dp =  if(cellContent.endsWith("_NGF")) Some(1) else Some(2)
      // The data type is read from the bookmark: "#DATA_4_NGF" gives type 4 with displayCote 1,
      // always grouped by MAX.
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, cellContent.replace("#DATA_", "").replace("_NGF", "").toInt, Some("MAX"), dp, startDate, endDate)
    }else if(cellContent.startsWith("#CHRONIQUE_STAT_")){
      val dp =  if(cellContent.endsWith("_NGF")) Some(1) else Some(2)
      // "#CHRONIQUE_STAT_DECENNALE_SECHE_NGF" becomes "DECENNALE_SECHE" after normalizeString and
      // the replacements, giving group "PERIOD_10_S" with displayCote 1. "Moyenne" never reaches
      // here, being handled above.
      val group = StringUtil.normalizeString(cellContent.replace("#CHRONIQUE_STAT_", "")).replace(" ","_").replace("_NGF","") match {
        case "CENTENNALE_HUMIDE" => "PERIOD_100_H"
        case "CENTENNALE_SECHE" => "PERIOD_100_S"
        case "QUINQUENNALE_SECHE" => "PERIOD_5_S"
        case "QUINQUENNALE_HUMIDE" => "PERIOD_5_H"
        case "VICENNALE_HUMIDE" => "PERIOD_20_H"
        case "CINQUANTENNALE_SECHE" => "PERIOD_50_S"
        case "CINQUANTENNALE_HUMIDE" => "PERIOD_50_H"
        case "TRIENNALE_SECHE" => "PERIOD_3_S"
        case "80ENNALE_HUMIDE" => "PERIOD_80_H"
        case "VICENNALE_SECHE" => "PERIOD_20_S"
        case "TRIENNALE_HUMIDE" => "PERIOD_3_H"
        case "80ENNALE_SECHE" => "PERIOD_80_S"
        case "DECENNALE_HUMIDE" => "PERIOD_10_H"
        case "DECENNALE_SECHE" => "PERIOD_10_S"
        case _ => throw new Exception("Undefined periode de retour : " + StringUtil.normalizeString(cellContent.replace("#CHRONIQUE_STAT_", "")))
      }
      setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(group), dp, startDate, endDate, Some(true),
        scaleOptions.flatMap(_.statsCalculationStartDate), scaleOptions.flatMap(_.statsCalculationEndDate))
    }else if(cellContent == "#HISTORIQUE_MOIS_NGF"){
      // Monthly averages of piezometric data type -1 in NGF over the statistics window, ignoring
      // the export's start and end dates.
      val avgMens = PiezometryUtils.getPiezoMeasures(s.id.toInt, -1, scaleOptions.flatMap(_.statsCalculationStartDate),
          scaleOptions.flatMap(_.statsCalculationEndDate), group = Some("MONTH_AVERAGE"), displayCote = Some(1),
          measureManager = piezometerMeasureDao, sieauParameterManager = SieauParametersDao)
      // Returning 0 sends the bookmark on to the simple-value lookup in buildDocument.
      if(avgMens.isEmpty) return 0
      // Takes the first average of that year and month; a month with none gives an empty value,
      // still formatted "0.00".
      def monthData(year: Int, month: Int) = ExportedData(avgMens
          .find(m => m.date.year().get() == year && m.date.monthOfYear().get() == month)
          .flatMap(m => m.value.map(_.toString())), Some("0.00"), Some("number"))
      // One line per year: the year followed by the 12 monthly averages
      val tab = Range(avgMens.head.date.year().get(), avgMens.last.date.year().get() + 1)
        .map(year => ExportedData(Some(year.toString)) +: Range(1, 13).map(monthData(year, _)))

      // Spans the year column plus the 12 months, hence 13. The years run from the first to the
      // last measure's year, inclusive.
      ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, tab, ACS)
      13
    } else if(cellContent.startsWith("#ANALYSES")){
      // With "#ANALYSES_START_2015_END_2020_1340,1301" the four characters after "_START_" give
      // 2015 and those after "_END_" give 2020.
      val startYear =
        if(!cellContent.contains("_START")) None
        else Some(Try(cellContent.split("_START_").last.take(4).toInt).toOption
          .getOrElse(throw new Exception("Unable to get start date on #ANALYSES bookmark")))
      val endYear =
        if(!cellContent.contains("_END")) None
        else Some(Try(cellContent.split("_END_").last.take(4).toInt).toOption
          .getOrElse(throw new Exception("Unable to get end date on #ANALYSES bookmark")))
      // Skips the START/END year tokens and keeps the parameter list
      def getParameters(rest: List[String]): Option[Seq[String]] = rest match {
        // Nothing left after the year tokens means no parameter filter.
        case Nil => None
        case "START" :: _ :: tail => getParameters(tail)
        case "END" :: _ :: tail => getParameters(tail)
        // The final token lists the parameter codes, split on commas: "1340,1301" gives
        // Seq("1340", "1301").
        case params :: Nil => Some(params.split(",").toIndexedSeq)
      }
      // The split drops "#ANALYSES" itself, so the year tokens come first.
      val parameters = getParameters(cellContent.split("_").drop(1).toList)
      // The start is 1 January of the start year at midnight; the end is 31 December of the end
      // year passed through setMaxDay. Each export line is rearranged into 21 columns, with the
      // first ten characters of column 2 as a date, column 12 appearing twice and blank filler
      // columns, and the first line returned is dropped.
      val data = ExportStationMeasuresController.getQualityAnalysisExport(s.id.toInt, s.code, s.name.getOrElse(""),
        startYear.map(y => new DateTime().withYear(y).withDayOfYear(1).withTimeAtStartOfDay),
        endYear.map(y => DateUtil.setMaxDay(new DateTime().withYear(y + 1).withDayOfYear(1).minusDays(1))),
        parameters).map(completeLine => Seq(
          ExportedData(completeLine(2).value.map(_.take(10)), Some("dd/MM/yyyy"), Some("date")), completeLine(9), completeLine(12),
          completeLine(10), completeLine(17), completeLine(21), completeLine(19), completeLine(18), completeLine(22), completeLine(20),
          ExportedData(Some("")), ExportedData(Some("")), ExportedData(Some("")), ExportedData(Some("")),
          completeLine(8), completeLine(11), completeLine(12),
          ExportedData(Some("")), ExportedData(Some("")), ExportedData(Some("")),
          completeLine(13)
        )).tail
      // The 21 columns built above.
      ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
      21
    } else if(cellContent.startsWith("#INDICE")) {
      // "#INDICE" alone applies no parameter filter; "#INDICE_A,B" restricts the search to those
      // comma-separated codes, for this station only.
      val indices = IndicesDao.searchIndices(
        new SearchIndicesInput(Seq(), "toto", None, None, None,
          None, None, None, None, None,
          None, None, None, if(cellContent == "#INDICE") None else Some(cellContent.replace("#INDICE_", "").split(",", 1000).toIndexedSeq)),
        Seq(Qualitometer(s.id, ""))
      )
      val parameters = ParameterDao.getAllLight()
      // Indices are ordered newest first, with undated ones last, under a header row. The last
      // column looks the parameter code up in the full parameter list to get its name.
      val data = indices.sortBy(_.startDate.map(_.getMillis).getOrElse(0l)).reverse.map(indice => Seq(
        ExportedData(indice.startDate.map(_.toString("dd/MM/YYYY"))),
        ExportedData(indice.result.map(_.toString)),
        ExportedData(indice.status),
        ExportedData(indice.qualification),
        ExportedData(indice.parameter),
        ExportedData(indice.parameter.flatMap(p => parameters.find(_.code == p).map(_.name)))
      )).+:(Seq("Date", "Indice", "Statut", "Qualification", "Code Sandre", "Nom indice").map(h => ExportedData(Some(h))))

      ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
      6
    } else if(cellContent.startsWith("#ETAT")) {
      // Newest first, keeping one entry per state id and start day; undated states sort last.
      val states = QualityStateDao.getQualitometerStates(s.id).sortBy(_.startDate.map(_.getMillis).getOrElse(0l))
        .reverse.distinctBy(x => x.stateId.toInt + ":" + x.startDate.map(_.toString("dd/MM/YYYY")).getOrElse(""))
      val codes = SandreCodeDao.getSandreList("ETATS.VALEURS")
      val filteredStates = if(cellContent == "#ETAT") states else {
        // "#ETAT_1,3" keeps states 1 and 3; any non-integer code throws.
        val wanteds = Try(cellContent.replace("#ETAT_", "").trim.split(",", 1000).map(_.toInt)).toOption
          .getOrElse(throw new Exception("Code Etat is not integer."))
        states.filter(x => wanteds.contains(x.stateId.toInt))
      }
      // The class label comes from the "ETATS.VALEURS" code list, and the value's integer part is
      // written alongside it, under a header row of five columns.
      val data = filteredStates.map(state => Seq(
        ExportedData(state.startDate.map(_.toString("dd/MM/YYYY"))),
        ExportedData(state.stateName),
        ExportedData(state.value.map(v => ReferentialUtil.getSandreLabel("ETATS.VALEURS", v.toLong, codes))),
        ExportedData(state.value.map(_.toInt.toString)),
        ExportedData(state.comment)
      )).+:(Seq("Date", "Etat", "Classe", "Indice", "Commentaire").map(h => ExportedData(Some(h))))

      ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
      5
    } else {
      // Unrecognized bookmark: the caller writes it as a simple value.
      0
    }
  }

  /**
   * Fetches measures through the utility for the station's type and turns each one into an
   * exported row; other station types give Nil.
   */
  def getMeasures(stationId:Int, stationType: String, dataType: Int = -1, group: Option[String] = None, displayCote: Option[Int] = None,
                  startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, validOnly: Option[Boolean] = None,
                  calculationStartDate: Option[DateTime] = None, calculationEndDate: Option[DateTime] = None) = {
    StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.PIEZOMETRY =>
        PiezometryUtils.getPiezoMeasures(stationId, dataType, startDate, endDate,
          validOnly, group = group, displayCote = displayCote, calculationStartDate = calculationStartDate,
          calculationEndDate = calculationEndDate, measureManager = piezometerMeasureDao,
          sieauParameterManager = SieauParametersDao).map(m => ExportUtil.exportMeasurePiezo(m))
      case StationTypeUtil.HYDROMETRY =>
        HydrometryUtils.getHydroMeasures(stationId, dataType, startDate, endDate,
          validOnly, group = group, chronicManager = HydroChronicDao, sieauParameterManager = SieauParametersDao)
          .map(m => ExportUtil.exportMeasureHydro(m))
      case StationTypeUtil.PLUVIOMETRY =>
        PluviometryUtils.getPluvioMeasures(stationId, dataType, startDate, endDate,
          validOnly, group = group, chronicManager = pluvioChronicDao, sieauParameterManager = SieauParametersDao)
          .map(m => ExportUtil.exportMeasurePluvio(m))
      case _ => Nil
    }
  }

  /**
   * Writes the rows from getMeasures at the bookmark cell.
   */
  def setMeasures(currentCell: Cell, ACS: AquasysCellStyle, stationId:Int, stationType: String, dataType: Int = -1, group: Option[String] = None, displayCote: Option[Int] = None,
                  startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, validOnly: Option[Boolean] = None,
                  calculationStartDate: Option[DateTime] = None, calculationEndDate: Option[DateTime] = None) = {
    val data = getMeasures(stationId, stationType, dataType, group, displayCote, startDate, endDate, validOnly,
      calculationStartDate, calculationEndDate)
    ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
    // The caller skips three columns for every measure table, whatever data was written.
    3
  }

}
