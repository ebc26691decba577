/*
 * Serves export requests that arrive as RPC messages: initRPC2 binds each routing key to a handler
 * with the signature (message, headers, module, user) => String, either a method of this class or
 * of an injected controller. The handlers here read JSON tables of rows and cells and turn them
 * into CSV or XLSX bytes. Those bytes go back Base64-encoded in a JSON "file" object, or are
 * written into a folder under the temporary export directory and zipped there. Shell commands run
 * through FileUtil.runCMDInScript, with every argument quoted by shellArg and every path checked
 * by isInside. Most failures come back as a JSON error code instead of an exception.
 */
package controllers

import java.io._
import java.util.Base64
import java.util.concurrent.ForkJoinPool

import catchment.controller.CatchmentController
import catchment.domain.ExportEvolutionParam
import dramebex.controller.{ReferencialController, TerritoryController}
import dramebex.utils.ParameterComparison
import controllers.fileExport.{AEPExportController, JasperStationExportController, ModelFileExportController, XLSorCSVExportController}
import controllers.fileExport.researchExport.ResearchExportController
import controllers.ExportController.{isInside, shellArg}
import dao.itf.InstallationDao
import domain.GenerateModelPdf
import domain.agri.ServicesParameter
import domain.edition.installation.{EditionInstallation, InstallationFull}
import domain.modelExport.{ModelExportInput, ModelResearchExportInput}
import domain.output.HydroObsCampaignData
import alnebex.controller.ExportALNEBEXController
import alnebex.domain.ALNEBEXParamPlanning
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{CommonReadUtil, FileUtil}
import model.{ExportClass, ExportZipClass}
import javax.inject.{Inject, Singleton}
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import play.api.Configuration
import play.api.libs.json._
import _root_.util.{AquasysCellStyle, EditionUtil, ExcelBuilderUtil, ExportFileUtils, StringUtil}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import scala.collection.parallel.ForkJoinTaskSupport
import scala.collection.parallel.CollectionConverters._

/**
 * One shared instance, built by injection, that also takes part in RPC routing through the RPC2
 * trait it extends.
 */
@Singleton
class ExportController @Inject()(implicit logUtil : LogUtil, modelFileExportController : ModelFileExportController,
                                 aepExportController: AEPExportController, editionController: EditionController,
                                 exportALNEBEXController: ExportALNEBEXController,  referencialController : ReferencialController,
                                 territoryController: TerritoryController, exportModelController: ExportModelController,
                                 XLSorCSVExportController: XLSorCSVExportController, exportAgriController: ExportAgriController,
                                 installationDao : InstallationDao, ResearchExportController: ResearchExportController,
                                 JasperStationExportController: JasperStationExportController,
                                catchmentController : CatchmentController, ExportFileController: ExportFileController,
                                 configuration: Configuration
                                ) extends RPC2 {

  /**
   * Reads "data" as an array of rows and "type" as the format name, and returns the file inline.
   * For example, {"type":"csv","data":[[{"value":"a"}]]} returns filename export_data.csv with the
   * Base64 of "a" plus a line separator.
   */
  def export(message : JsValue, headers : Map[String, Any], module : String, user : String) = {
    Try ({
      val data = (message \ "data").as[JsArray]
      val exportType = (message \ "type").as[String]

      val result = exportType match {
        case "csv" => {
          val result = csvExport(data)
          // new String needed to automatic call toString method
          Json.obj("file" -> Json.obj(
            "filename" -> "export_data.csv",
            "extension" -> "csv",
            "content" -> new String(Base64.getEncoder.encode(result))
          )).toString()
        }
        // "xlsm" builds the same workbook as "xlsx" and is named .xlsx, so both types give
        // identical output.
        case "xlsm" => {
          val result = xlsExport(data)
          Json.obj("file" -> Json.obj(
            "filename" -> "export_data.xlsx",
            "extension" -> "xlsx",
            "content" -> new String(Base64.getEncoder.encode(result))
          )).toString()
        }
        case "xlsx" =>{
          val result = xlsExport(data)
          Json.obj("file" -> Json.obj(
            "filename" -> "export_data.xlsx",
            "extension" -> "xlsx",
            "content" -> new String(Base64.getEncoder.encode(result))
          )).toString()
        }
        // An unknown type still counts as a Success of the Try, so the error 400 is returned
        // directly from here.
        case _ => {
          logUtil.error("No Export Type to export job :\n")
          Json.obj("error" -> 400).toString()
        }
      }
      result
    }
    ) match {
      case Success(res) => res
      // Catches the JsResultException thrown by .as when "data" or "type" is missing or mistyped,
      // plus any failure while building the file.
      case Failure(err) =>
        logUtil.printError(err)
        logUtil.error("Error validate Json to get search parameters :\n" + err.toString)
        Json.obj("error" -> 400).toString()
    }
  }

  /**
   * Builds one file per entry inside a folder named by the message, zips that folder in the
   * temporary export directory, and deletes the folder. It returns only the zip name, not its
   * content. The filter rejects a folder name that would resolve outside the export directory.
   */
  def exportZip(message : JsValue, headers : Map[String, Any], module : String, user : String) = {
    message.validate[(Seq[ExportZipClass], String)](ExportZipClass.defaultReads)
      .filter(JsError("Invalid export name"))(t => isInside(ExportFileUtils.getTmpExportDirectoryName, t._2)).fold(
      error => {
        logUtil.error(s"Bad request : " + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        val (result, name) = tuple
        // Creates the target folder before the parallel writes, because each FileOutputStream
        // below needs its parent directory to exist.
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, List(s"mkdir ${shellArg(name)}"), logUtil)
        val concurrentData = result.par
        // Gives this call its own pool of five workers, so at most five entries are built at the
        // same time.
        concurrentData.tasksupport = new ForkJoinTaskSupport(new ForkJoinPool(5))
        // Each entry becomes the name of the file it wrote, or "error". A failing entry is logged
        // and does not stop the others.
        val exportData = concurrentData.map(r => {
          Try(
            {
              // Option.get on a missing data, exportType or filename throws. The Try below turns
              // that into "error" for this entry only.
              val data = Json.toJson(r.data.get).as[JsArray]
              val exportType = r.exportType.get
              val filename = r.filename.get
              // The file name is checked against the export's own folder. With name "job", a
              // filename of "../x" resolves beside the folder rather than under "job/", so it is
              // rejected.
              if (!isInside(ExportFileUtils.getTmpExportDirectoryName + "/" + name, filename))
                throw new IllegalArgumentException("Invalid file name : " + filename)

              val result = exportType match {
                case "csv" => {
                  val result = csvExport(data)

                  // file.get throws if getFile yields no file, and the surrounding Try reports
                  // that as "error".
                  val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + name, filename + ".csv")

                  val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                  // The finally closes the stream even when the write throws, so no file handle is
                  // left open.
                  try bos.write(result) finally bos.close()
                  filename + ".csv"
                }
                // Same as the xlsx case: the workbook is written under a .xlsx extension.
                case "xlsm" => {
                  val result = xlsExport(data)

                  val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + name, filename + ".xlsx")

                  val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                  try bos.write(result) finally bos.close()
                  filename + ".xlsx"
                }
                case "xlsx" => {
                  val result = xlsExport(data)
                  val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + name, filename + ".xlsx")

                  val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                  try bos.write(result) finally bos.close()
                  filename + ".xlsx"
                }
                case _ => {
                  logUtil.error("No Export Type to export job :\n")
                  "error"
                }
              }
              result
            }
          ) match {
            case Success(res) => res
            case Failure(err) =>
              logUtil.printError(err)
              logUtil.error("Error validate Json to get search parameters :\n" + err.toString)
              "error"
          }
        })

        // The parallel map is strict, so every file is written before zip runs. rm comes after zip
        // in the same script, so the folder exists while it is being archived.
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, List(s"zip -r ${shellArg(name + ".zip")} ${shellArg(name)}", s"rm -r ${shellArg(name)}"), logUtil)
        Json.obj("name" -> s"$name.zip").toString
      }
    )

  }

  /**
   * Zips files from the upload directory into the temporary export directory and returns the
   * archive Base64-encoded. The filter requires zipName + ".zip" to stay inside the export
   * directory. Missing or out-of-bounds paths are dropped, and a 404 is returned when none are
   * left.
   */
  def exportZIPJobFiles(message : JsValue, headers : Map[String, Any], module : String, user : String) = {
    message.validate[(Seq[String], String)](ExportZipClass.zipJobFilesRead)
      .filter(JsError("Invalid zip name"))(t => isInside(FileUtil.toPath(ExportFileUtils.getTmpExportDirectoryName), t._2 + ".zip")).fold(
      error => {
        logUtil.error("Error validate Json to get zip of job files :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        val (filesPath, zipName) = tuple
        // Both zip and rm run from this directory, so relative entries in the file list resolve
        // against it.
        val runCmdPath = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", ""))
        val filesPathChecked = filesPath.map(f =>{
            if(!isInside(runCmdPath, f))
              ""
            else if(new File(runCmdPath + f).exists())
              f
            else if(new File(runCmdPath + f + ".DONE").exists())
              // If only the ".DONE" copy exists, it is used under its full path, while a plain
              // match stays relative. Both work because zip runs from runCmdPath. Example:
              // "a/b.csv" is absent but "a/b.csv.DONE" exists, so runCmdPath + "a/b.csv.DONE" is
              // zipped.
              runCmdPath + f + ".DONE"
            else
              ""
          }
        )
        // Drops the "" markers left for rejected or missing paths.
        val filesPathCheckedFiltered = filesPathChecked.filter(f => !f.isEmpty)
        if(!filesPathCheckedFiltered.isEmpty) {
          // Each path is quoted on its own, so spaces or quotes in a name cannot split or extend
          // the zip command.
          val filesPathString = filesPathCheckedFiltered.map(shellArg).mkString(" ")
          val tmpExportDirectory = FileUtil.toPath(ExportFileUtils.getTmpExportDirectoryName)
          val tmpZipFilePath = tmpExportDirectory + zipName + ".zip"
          val zipCMD = s"zip ${shellArg(tmpZipFilePath)} ${filesPathString}"
          FileUtil.runCMDInScript(runCmdPath, List(zipCMD), logUtil)
          // The archive is read into memory before the rm below deletes it, so the reply does not
          // depend on the file.
          val result = FileUtil.readFileToByteArray(tmpZipFilePath)
          val rmCMD = "rm -f " + shellArg(tmpZipFilePath)
          FileUtil.runCMDInScript(runCmdPath, List(rmCMD), logUtil)
          Json.obj("file" -> Json.obj(
            "filename" -> (zipName + ".zip"),
            "extension" -> "zip",
            "content" -> new String(Base64.getEncoder.encode(result))
          )).toString()
        } else {
          // 404 means none of the requested files were found inside the upload directory.
          Json.obj("error" -> 404).toString()
        }
      }
    )
  }

  /**
    * This method will receive a JSON array that will describe each line of the
    * CSV file with another JSON array of cells. Like it, it will be a dynamic way to
    * export data into a CSV file.
    *
    * @param values is a JsArray of rows, each row a JsArray of cells holding a "value".
    * @return the bytes of all data with the CSV format.
    */
  @SuppressWarnings(Array("org.wartremover.warts.Var", "org.wartremover.warts.NonUnitStatements"))
  def csvExport(values: JsArray): Array[Byte] = {
    val content = new StringBuffer()
    var rowIndex: Int = 0
    values.value.foreach(jsonRow => {
      val row = new StringBuffer("")
      jsonRow.as[JsArray].value.foreach(jsonElem => {
        // A missing or non-string value, the literal "[object Object]", or a value that is blank
        // after trimming becomes a single space. Line breaks become spaces so each row stays on
        // one line. Example: " a\nb " becomes "a b".
        val value: String = (jsonElem \ "value").asOpt[String].map(v => if(v != "[object Object]") v.trim() else "")
          .filter(x => x.nonEmpty).getOrElse(" ").replace("\n", " ").replace("\r", " ")

        // The ";" separator goes before every cell except when the row buffer is still empty.
        if (row.length != 0) {
          row.append(";" + StringUtil.csvCell(value))
        } else {
          row.append(StringUtil.csvCell(value))
        }
      })
      content.append(row)
      // Rows end with the platform's line separator, so line endings depend on the server's
      // operating system.
      content.append(System.lineSeparator())
      rowIndex = rowIndex + 1
    })
    // getBytes without an argument encodes with the JVM's default charset.
    content.toString.getBytes
  }

  /**
    * This method will receive a JSON array that will describe each line of the
    * XLS file with another JSON array of cells. Like it, it will be a dynamic way to
    * export data into a XLS file.
    *
    * @param values is a JsArray of rows, each row a JsArray of cells holding a "value".
    * @return the bytes of the generated workbook.
    */
  @SuppressWarnings(Array("org.wartremover.warts.Var", "org.wartremover.warts.NonUnitStatements"))
  def xlsExport(values: JsArray):Array[Byte] = {
    val byteOut: ByteArrayOutputStream = new ByteArrayOutputStream()
    // A streaming workbook keeps only a window of rows in memory and spills the rest to temporary
    // files, which dispose() removes at the end.
    val workbook: SXSSFWorkbook = new SXSSFWorkbook()
    val ACS = new AquasysCellStyle(workbook)
    val worksheet = workbook.createSheet("Export")

    var nbCols = 0
    var rowIndex = 0
    val colSize = mutable.HashMap[Int, Int]()

    // Keeps the longest text length seen per column, so the final width fits the widest cell.
    def setSize(size: Int, col: Int): Unit =
      if (colSize.getOrElse(col, 0) < size)
        colSize(col) = size

    values.value.foreach(jsonRow => {
      val row = worksheet.createRow(rowIndex)

      var colIndex = 0
      jsonRow.as[JsArray].value.foreach(jsonElem => {
        val value: String = (jsonElem \ "value").asOpt[String].getOrElse("")
        val cell = row.createCell(colIndex)

        // The first row is the header: header style, string type, and a width counted double.
        // nbCols counts only the cells of this row.
        if (rowIndex == 0) {
          setSize((value.length * 2), colIndex)
          cell.setCellStyle(ExcelBuilderUtil.setHeaderStyleCell(workbook))
          ExcelBuilderUtil.setCellValue("string", value, cell)
          cell.setCellType(ExcelBuilderUtil.setHeaderTypeCell())
          nbCols += 1
        } else {
          // Body cells are typed and styled by makeCellValue from the optional "cellType",
          // "format" and "color" fields.
          setSize(value.length, colIndex)
          ExcelBuilderUtil.makeCellValue(value, cell, ACS,
            (jsonElem \ "cellType").asOpt[String],
            (jsonElem \ "format").asOpt[String],
            (jsonElem \ "color").asOpt[String])
        }
        colIndex = colIndex + 1
      })
      rowIndex = rowIndex + 1
    })

    // define column size
    for(j <- 0 to nbCols) {
      // The loop runs from 0 to nbCols inclusive, so it sizes one column past the header. Columns
      // beyond that keep their default width.
      if (! worksheet.isColumnBroken(j)) {
        // POI widths are in 1/256 of a character, and 65280 (255 × 256) is its maximum. Example: a
        // header "Date" records 8 and gives 2400; a column with no recorded size gets 300.
        val newSize = colSize.getOrElse(j, 1) * 300
        worksheet.setColumnHidden(j, false)
        worksheet.setColumnWidth(j, if (newSize < 65280) newSize else 65280)
      }
    }
    // The workbook is written out before dispose(), because dispose deletes the temporary rows
    // that the write still reads.
    workbook.write(byteOut)
    byteOut.close()
    workbook.dispose()

    byteOut.toByteArray
  }

  /**
   * Ignores the message and returns, as a JSON array, the names of the plain files in
   * MODELS_DIRECTORY. If the variable is unset or does not name a directory, it returns [].
   */
  def getModelFiles(message: JsValue, headers: Map[String, Any],
                                    module: String, user: String) = {
    if (System.getenv("MODELS_DIRECTORY") != null) {
      val file = new File(System.getenv("MODELS_DIRECTORY"))
      if (file.exists && file.isDirectory) {
        Json.toJson(file.listFiles.filter(_.isFile).map(_.getName).toList).toString
      } else {
        Json.toJson(List[String]()).toString
      }
    } else {
      Json.toJson(List[String]()).toString
    }
  }

  /**
   * Builds an installation edition from the campaign code, installation id and user read from the
   * message, and returns the edition with its target path. The user inside the message shadows the
   * handler's user parameter.
   */
  def getInstallationEdition(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, Int, String)](editionController.installationVisitCampaignReads).fold(
      error => {
        logUtil.error(s"Error validate campaign code, installation id or visitId : " + error)
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        val (campaignCode, idInstallation, user) = tuple
        val (edition, path) = editionController.createInstallationEdition(campaignCode, idInstallation, user)

        Json.obj("targetPath" -> path,
          "edition" -> Json.toJson[EditionInstallation](edition)(EditionInstallation.format)
        ).toString()
      }
    )
  }

  /**
   * Exports the full data of the given installations as CSV or XLSX with a header row. An unknown
   * type throws from the extension match and leaves this handler as an exception instead of an
   * error 400.
   */
  def exportInstallationsFull(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(String, Seq[Int])](EditionUtil.idExploitationAndIdSurveyReads).fold(
      error => {
        logUtil.error(s"Error validating type or ids from message : " + error)
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        val (exportType, ids) = tuple

        val extension = exportType match {
          case "csv" => "csv"
          case "xlsm" => "xlsx"
          case "xlsx" => "xlsx"
          case _ => throw new Exception("Unkwnown Export Type")
        }

        val dataCells = installationDao.getInstallationsDataFull(ids)
        val header = InstallationFull.getHeaders.map(h => new ExportedData(Some(h)))
        // The header row is placed first so that the file begins with the column names from
        // InstallationFull.getHeaders.
        val dataWithHeader = header +: dataCells

        // The raw type is passed on, so "xlsm" reaches exportFile unchanged while the file name
        // uses "xlsx".
        val result = XLSorCSVExportController.exportFile(exportType, dataWithHeader)

        Json.obj("file" -> Json.obj(
          "filename" -> s"export_installations_full.$extension",
          "extension" -> s"$extension",
          "content" -> new String(Base64.getEncoder.encode(result))
        )).toString()
      }
    )
  }

  /**
   * Returns as JSON the step basins that the DAO finds for the id in the message, or an error 400
   * if no id can be read.
   */
  def getStepBasins(message : JsValue, headers : Map[String, Any], module : String, user : String) = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        logUtil.error(s"Error validate id step : " + error)
        Json.obj("error" -> 400).toString()
      },
     id => {
        Json.toJson(installationDao.getStepBasins(id)).toString()
      }
    )
  }

  /**
   * Exports one hydro observation campaign like exportInstallationsFull, taking the campaign id
   * and export type from the message. An unknown type throws in the same way.
   */
  def getHydroObsCampaign(message : JsValue, headers : Map[String, Any], module : String, user : String) = {
    message.validate[(Int, String)](ExportClass.idAndExportTypeReads).fold(
      error => {
        logUtil.error(s"Error validate id or exportType : " + error)
        Json.obj("error" -> 400).toString()
      },
      tuple => {
        val extension = tuple._2 match {
          case "csv" => "csv"
          case "xlsm" => "xlsx"
          case "xlsx" => "xlsx"
          case _ => throw new Exception("Unkwnown Export Type")
        }

        val dataCells = installationDao.getHydroObsCampaign(tuple._1)
        val header = HydroObsCampaignData.getHeaders.map(h => new ExportedData(Some(h)))
        val dataWithHeader = header +: dataCells

        val result = XLSorCSVExportController.exportFile(tuple._2, dataWithHeader)

        Json.obj("file" -> Json.obj(
          "filename" -> s"export_hydro_obs_campaign.$extension",
          "extension" -> s"$extension",
          "content" -> new String(Base64.getEncoder.encode(result))
        )).toString()
      }
    )
  }

  /**
   * Returns the configuration, the queue name, the RPC exchange, and the list of handlers, each
   * with its routing key, an optional class and no options. A handler is reached only if it
   * appears in this list.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) =>
    String, String, Option[Class[_]], Option[AquaparcOptions])]) = {

    (configuration, ExportRouting.EXPORT_MODEL_FILE_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (aepExportController.export, ExportRouting.EXPORT_AEP_FILE, Some(ModelExportInput.getClass), None),
      (modelFileExportController.export, ExportRouting.EXPORT_MODEL_FILE, Some(ModelExportInput.getClass), None),
      (ResearchExportController.exportQualityResearchSync, ExportRouting.EXPORT_MODEL_FILE_RESEARCH, Some(ModelResearchExportInput.getClass), None),
      (this.export, ExportRouting.EXPORT_DATA, Some(ExportClass.defaultReads.getClass), None),
      (ExportFileController.exportToFile, ExportRouting.EXPORT_TOFILE, Some(ExportClass.defaultReads.getClass), None),
      (JasperStationExportController.exportStationJasper, ExportRouting.EXPORT_STATION_MODEL_JASPER, Some(ExportClass.defaultReads.getClass), None),
      (this.exportZip, ExportRouting.EXPORT_ZIP_DATA, Some(ExportZipClass.defaultReads.getClass), None),
      (this.exportZIPJobFiles, ExportRouting.EXPORT_ZIP_JOB_FILES, Some(ExportZipClass.zipJobFilesRead.getClass), None),
      (this.getModelFiles, ExportRouting.GET_ALL_MODELS_IN_ENVIRONMENT, None, None),
      (this.getHydroObsCampaign, ExportRouting.EXPORT_HYDRO_OBS_CAMPAIGN, Some(ExportClass.idAndExportTypeReads.getClass), None),
      (exportModelController.getModelFilesByType,ExportRouting.GET_TYPE_MODELS_IN_ENVIRONMENT, Some(exportModelController.stationTypeReads.getClass), None),
      (exportModelController.generateModelPdf, ExportRouting.EXPORT_MODEL_PDF, Some(GenerateModelPdf.getClass), None),
      (this.getInstallationEdition, ExportRouting.EXPORT_INSTALLATION_EDITION_RPC, Some(editionController.idAndTypeReads.getClass), None),
      (exportALNEBEXController.exportPlanning, ExportRouting.EXPORT_PLANNING_ALNEBEX, Some(ALNEBEXParamPlanning.getClass), None),
      (referencialController.exportCulturesExcel, ExportRouting.CULTURE_EXPORT, None, None),
      (referencialController.exportDrivingModesExcel, ExportRouting.MODE_CONDUITE_EXPORT, None, None),
      (referencialController.exportZonesExcel, ExportRouting.ZONE_EXPORT, None, None),
      (referencialController.exportIndicatorsExcel, ExportRouting.INDICATEURS_EXPORT, None, None),
      (referencialController.exportRotationRulesExcel, ExportRouting.REGLES_ROTATION_EXPORT, None, None),
      (territoryController.exportScenarioResultExcel, ExportRouting.SCENARIOS_EXPORT_RESULT, Some(CommonReadUtil.idReads.getClass), None),
      (territoryController.exportScenariosComparison, ExportRouting.SCENARIOS_EXPORT_COMPARISON, Some(ParameterComparison.reads.getClass), None),
      (editionController.getEmptyDeclarationEditionJson, ExportRouting.EXPORT_DECLARATION_EDITION_JSON_RPC, Some(CommonReadUtil.idReads.getClass), None),
      (editionController.getFullDeclarationEditionJson, ExportRouting.EXPORT_DECLARATION_EDITION_FULL_JSON_RPC, Some(CommonReadUtil.idReads.getClass), None),
      (editionController.getEmptyDeclarationEdition, ExportRouting.EXPORT_DECLARATION_EDITION_RPC, Some(editionController.idAndModelRead.getClass), None),
      (editionController.getSyntheseEdition, ExportRouting.EXPORT_DECLARATION_EDITION_FULL_RPC, Some(editionController.idAndModelRead.getClass), None),
      (editionController.getNotificationEdition, ExportRouting.EXPORT_AGRI_SURVEY_NOTIFICATION_VOLUMES, Some(editionController.idExploitationYearAndModelReads.getClass), None),
      (this.exportInstallationsFull, ExportRouting.EXPORT_INSTALLATIONS_FULL, Some(ExportClass.defaultReads.getClass), None),
      (this.getStepBasins, ExportRouting.EXPORT_STEP_BASINS, Some(CommonReadUtil.idReads.getClass), None),
      (ResearchExportController.exportCsvResearchFull, ExportRouting.EXPORT_CSV_RESEARCH_FULL, Some(ExportClass.defaultReads.getClass), None),
      (exportAgriController.getExportAgencySurvey, ExportRouting.EXPORT_AGENCY_SURVEY_ALL_READ, Some(exportAgriController.idAndType.getClass), None),
      (exportAgriController.getExportSurveyUsagesReal, ExportRouting.EXPORT_AGRI_SURVEY_USAGES_REAL, Some(exportAgriController.idAndType.getClass), None),
      (exportAgriController.getExportSurveyNoUses, ExportRouting.EXPORT_AGRI_SURVEY_NO_USES, Some(exportAgriController.idAndType.getClass), None),
      (exportAgriController.exportPARFull, ExportRouting.EXPORT_AGRI_PAR_FULL, Some(exportAgriController.idAndType.getClass), None),
      (exportAgriController.getExportVolumesHisto, ExportRouting.EXPORT_AGRI_VOLUMES_HISTO, Some(exportAgriController.yearsAndType.getClass), None),
      (exportAgriController.getExploitationsServices, ExportRouting.EXPORT_AGRI_EXPLOITATIONS_SERVICES, Some(ServicesParameter.getClass), None),
      (exportAgriController.exportContactsSurvey, ExportRouting.EXPORT_AGRI_SURVEY_CONTACTS, Some(exportAgriController.surveyAndIds.getClass), None),
      (exportAgriController.exportConsosSurvey, ExportRouting.EXPORT_AGRI_SURVEY_CONSOS, Some(exportAgriController.idAndType.getClass), None),
      (exportAgriController.exportConsosAllSurvey, ExportRouting.EXPORT_AGRI_SURVEY_CONSOS_ALL, Some(exportAgriController.idAndType.getClass), None),
      (exportAgriController.exportConsosExploitations, ExportRouting.EXPORT_AGRI_EXPLOITATIONS_CONSOS, Some(exportAgriController.exploitationsdAndType.getClass), None),
      (catchmentController.exportEvolution, ExportRouting.EXPORT_CATCHMENT_EVOLUTIONS, Some(ExportEvolutionParam.getClass), None)
    ))
  }

}

/** The shell quoting and the path check of the export commands, shared with ExportJobController. */
object ExportController {

  /**
   * Wraps the argument in single quotes and replaces each inner quote with '"'"' so the shell
   * reads it as one literal word. A leading "-" gets a "./" prefix so the command does not take it
   * as an option. Example: -a'b becomes './-a'"'"'b'.
   */
  private[controllers] def shellArg(arg: String): String = {
    val path = if (arg.startsWith("-")) "./" + arg else arg
    "'" + path.replace("'", "'\"'\"'") + "'"
  }

  /**
   * Resolves base and relative to canonical paths, following ".." and symbolic links, and accepts
   * only paths strictly below base. The base itself fails because a separator is required after
   * it. An empty base means the current directory. Example: base /tmp/exp with "../etc" gives
   * /tmp/etc, which is rejected.
   */
  private[controllers] def isInside(base: String, relative: String): Boolean = {
    val baseDir = new File(if (base.isEmpty) "." else base).getCanonicalFile
    new File(baseDir, relative).getCanonicalPath.startsWith(baseDir.getPath + File.separator)
  }
}
