/*
 * Fills a station's model file with that station's bookmark values. There are two entry points:
 * export, which starts from a JSON message and writes the result to a file, and prepareExportFile,
 * which starts from a job's parameters and returns the bytes. Both go through buildModelFile. It
 * loads the station with getStationModelExport, fills a fresh MapOfBookmarks with the builder for
 * that station's type, and then passes a docx model to buildWordDocument and any other model to
 * ExcelBuilder.buildDocument. Problems surface as thrown exceptions: export turns them into a 500
 * answer, while prepareExportFile lets them reach its caller.
 */
package controllers.fileExport

import java.io.{ByteArrayOutputStream, FileInputStream, FileOutputStream}
import javax.inject.Inject

import constants.ExtensionTypeConstants
import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import domain.modelExport.{ModelExportInput, StationModelExport}
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil
import model.bookmark._
import org.apache.poi.xwpf.usermodel.{XWPFDocument, XWPFParagraph}
import org.joda.time.DateTime
import play.api.libs.json.{JsValue, Json}
import _root_.util.ExportFileUtils

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Fills a station's model file with the station's bookmarks: an Excel workbook (xls, xlsx, xlsm) through
 * ExcelBuilder, whose cells "#NAME" take the value of the bookmark NAME, or a Word document (docx), whose bookmarks NAME
 * take it. The models are those of the station type's folder of MODELS_DIRECTORY.
 */
class ModelFileExportController @Inject()(implicit logUtil: LogUtil,
                                          ExcelBuilder: ExcelBuilder,
                                          piezoBookmarkBuilder: PiezoBookmarkBuilder,
                                          qualitoBookmarkBuilder: QualitoBookmarkBuilder,
                                          pluvioBookmarkBuilder: PluvioBookmarkBuilder,
                                          hydroBookmarkBuilder: HydroBookmarkBuilder,
                                          qualitometerDao: QualitometerDao,
                                          piezometerDao: PiezometerDaeau,
                                          hydrologicalStationDao: HydrologicalStationDao,
                                          pluviometerDao: PluviometerDao) {

  /**
   * getExtension accepts only these four extensions. buildModelFile sends the Word one to
   * buildWordDocument and the three Excel ones to ExcelBuilder.
   */
  private val modelExtensions = Seq(ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLS, ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSX,
    ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSM, ExtensionTypeConstants.EXTENSION_TYPE_WORD)

  /**
   * EXPORT_MODEL_FILE: fills the model filenameModelExport for the station and writes it in EXPORT_DIRECTORY as
   * resultFileName (by default the model's name followed by EXPORTED_POSTFIX), with the model's extension.
   * Answers {"targetPath": its path, less UPLOAD_DIRECTORY}, {"error": 400} for a bad input, or {"error": 500, "message"}.
   */
  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Only unreadable JSON gives a 400. Anything thrown inside the Try, such as a bad extension, a
    // missing station or an I/O error, becomes a 500.
    message.validate[ModelExportInput].fold(
      error => ErrorUtil.jsonError("Can't read inputs for model export : " + error.toString, 400, logUtil),
      input => Try {
        // Runs first, so a name that is not a model is refused before any station lookup or file
        // write.
        val extension = getExtension(input.filenameModelExport)
        // The regex splits only at the last dot, so "report.v2.xlsx" becomes "report.v2" followed
        // by EXPORTED_POSTFIX.
        val resultFileName = input.resultFileName.getOrElse(
          input.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX)
        // The content is built before the target file is opened, so if filling fails, no output
        // file is created here.
        val content = buildModelFile(input, resultFileName, extension, None, None)
        // getResultFile returns an Option; None is turned into an exception and so into the 500
        // answer.
        val file = ExportFileUtils.getResultFile(resultFileName, "." + extension)
          .getOrElse(throw new Exception("Invalid result file name : " + resultFileName))
        val fos = new FileOutputStream(file)
        // The stream is closed even when the write throws.
        try fos.write(content) finally fos.close()
        // When UPLOAD_DIRECTORY is set, every occurrence of it is removed from the path:
        // "/data/upload" and "/data/upload/export/a.xlsx" give "/export/a.xlsx". Without the
        // variable, the full absolute path is returned.
        sys.env.get("UPLOAD_DIRECTORY").fold(file.getAbsolutePath)(file.getAbsolutePath.replace(_, ""))
      } match {
        case Success(targetPath) => Json.obj("targetPath" -> targetPath).toString()
        // The error is logged with its stack before the message is sent back.
        case Failure(e) =>
          logUtil.printError(e)
          Json.obj("error" -> 500, "message" -> e.getMessage).toString()
      }
    )
  }

  /** The content of the model filled for the station of the job's line, the file named after the line's filename. */
  def prepareExportFile(params: ExportStationModelFileParams, model: String, startDate: Option[DateTime],
                        endDate: Option[DateTime]): Array[Byte] = {
    // Builds the same input type that export reads, from the job parameters and the model name.
    val input = ModelExportInput.toModelExportInput(params, model)
    // The arguments are evaluated left to right, so a missing resultFileName throws before
    // getExtension can refuse the model.
    buildModelFile(input, input.resultFileName.getOrElse(throw new Exception("No file name for station " + input.stationId)),
      getExtension(model), startDate, endDate)
  }

  /** The station of the input, by its type and id; None for an unknown type or station. */
  def getStationModelExport(input: ModelExportInput): Option[StationModelExport] = {
    // "12" gives 12, but "12.0" or any other non-integer throws. A bad id is therefore an
    // exception and never None.
    val id = Try(input.stationId.toInt).getOrElse(throw new Exception("Bad station id : " + input.stationId))
    // A stationType that StationType cannot resolve throws inside the Try and becomes None.
    Try(StationTypeUtil.StationType(input.stationType)).toOption.flatMap {
      // Each DAO returns an Option, so a station id that does not exist also gives None.
      case StationTypeUtil.QUALITY => qualitometerDao.get(id).map(StationModelExport.toStationModelExport)
      case StationTypeUtil.PIEZOMETRY => piezometerDao.get(id).map(StationModelExport.toStationModelExport)
      case StationTypeUtil.HYDROMETRY => hydrologicalStationDao.get(id).map(StationModelExport.toStationModelExport)
      case StationTypeUtil.PLUVIOMETRY => pluviometerDao.get(id).map(StationModelExport.toStationModelExport)
      // A type that resolves but has no DAO here also gives None.
      case _ => None
    }
  }

  private def getExtension(model: String): String = {
    // Lowercased, so "Fiche.DOCX" is accepted as "docx".
    val extension = model.split('.').last.toLowerCase
    // The contains('.') check refuses a bare name such as "xlsx". Without it, split would return
    // that whole name, and the name would pass as an extension.
    if (!model.contains('.') || !modelExtensions.contains(extension)) throw new Exception("Not a model file : " + model)
    extension
  }

  /**
   * outputFileName, startDate and endDate are used only by the Excel path; the Word path ignores
   * them.
   */
  private def buildModelFile(input: ModelExportInput, outputFileName: String, extension: String, startDate: Option[DateTime],
                             endDate: Option[DateTime]): Array[Byte] = {
    // Throws for any None from getStationModelExport, whether the type is unknown or the station
    // is missing.
    val station = getStationModelExport(input)
      .getOrElse(throw new Exception(s"Can't find the station ${input.stationId} of type ${input.stationType}"))
    // A new map is created for each call, so values never carry over from one export to the next.
    // init runs before any builder writes to it.
    val m = new MapOfBookmarks
    m.init()
    // The builder is chosen from the loaded station's type.
    StationTypeUtil.StationType(station.stationType) match {
      case StationTypeUtil.PIEZOMETRY => piezoBookmarkBuilder.getMarkers(m, station)
      case StationTypeUtil.QUALITY => qualitoBookmarkBuilder.getMarkers(m, station)
      case StationTypeUtil.HYDROMETRY => hydroBookmarkBuilder.getMarkers(m, station)
      case StationTypeUtil.PLUVIOMETRY => pluvioBookmarkBuilder.getMarkers(m, station)
      // Any other type leaves the map as init left it.
      case _ =>
    }
    if (extension == ExtensionTypeConstants.EXTENSION_TYPE_WORD) buildWordDocument(station, m, input.filenameModelExport)
    else {
      val content = ExcelBuilder.buildDocument(station, m, input.filenameModelExport, outputFileName, extension, startDate, endDate)
      // An empty array from ExcelBuilder is treated as a failure, so an empty file is never
      // returned.
      if (content.isEmpty) throw new Exception("Can't fill the model " + input.filenameModelExport)
      content
    }
  }

  /** Writes each bookmark's value just after the start of the Word bookmark of the same name. */
  private def buildWordDocument(station: StationModelExport, m: MapOfBookmarks, model: String): Array[Byte] = {
    // A model file of length zero is treated the same as a missing one.
    val modelFile = ExportFileUtils.getModelFile(model, station.stationType)
      .filter(_.length > 0).getOrElse(throw new Exception("Can't find the model " + model))
    val input = new FileInputStream(modelFile)
    // The stream is closed once parsing ends, whether or not the XWPFDocument constructor throws.
    val document = try new XWPFDocument(input) finally input.close()
    // Gathers the paragraphs of the body, of the cells of the body's tables, and of every header
    // and footer, so bookmarks placed in any of those are filled.
    val paragraphs = document.getParagraphs.asScala ++
      document.getTables.asScala.flatMap(_.getRows.asScala.flatMap(_.getTableCells.asScala.flatMap(_.getParagraphs.asScala))) ++
      document.getHeaderList.asScala.flatMap(_.getParagraphs.asScala) ++ document.getFooterList.asScala.flatMap(_.getParagraphs.asScala)
    paragraphs.foreach((paragraph: XWPFParagraph) =>
      paragraph.getCTP.getBookmarkStartList.asScala.filter(b => m.bookmarks.contains(b.getName)).foreach(bookmark => {
        // createRun appends the new run at the end of the paragraph.
        val run = paragraph.createRun()
        run.setText(m.get(bookmark.getName))
        val node = run.getCTR.getDomNode
        // The run's XML node is detached from the end of the paragraph.
        node.getParentNode.removeChild(node)
        // The node is reinserted right after the bookmark start, so the value appears at the
        // bookmark, ahead of any text the bookmark already holds.
        bookmark.getDomNode.getParentNode.insertBefore(node, bookmark.getDomNode.getNextSibling)
      }))
    val output = new ByteArrayOutputStream()
    // Serialises the filled document to memory; the model file on disk is never modified.
    document.write(output)
    document.close()
    output.toByteArray
  }
}
