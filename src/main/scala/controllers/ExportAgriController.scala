/*
 * Serves the agri exports as csv or xlsx files wrapped in a JSON string. The tuple Reads below are
 * shared by the handlers that take the same fields, and each handler folds its validation into
 * either badInput or a call to exportFile. That call passes the file type, a base file name, the
 * header labels and the DAO's rows. exportFile maps the type to an extension, has
 * XLSorCSVExportController build the bytes and returns {"file": {"filename", "extension",
 * "content"}}.
 */
package controllers

import java.util.Base64

import controllers.fileExport.XLSorCSVExportController
import dao.itf.AgriDao
import domain.agence.ExportAgencySurvey
import domain.agri._
import domain.output.{ExportContactsSurveyData, ExportSurveyConsoData}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateTimeFormatUtil._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Handlers of the agri exports reached over RPC through ExportController. Each validates its input,
 * puts the header row before the DAO's rows and answers the csv or xlsx file Base64-encoded, or
 * {"error": 400} on bad input.
 */
@Singleton
class ExportAgriController @Inject()(implicit logUtil: LogUtil, agriDao: AgriDao,
                                     XLSorCSVExportController: XLSorCSVExportController) {

  /**
   * Reads {"id": Long, "type": String} as a tuple, e.g. {"id": 5, "type": "csv"} gives (5, "csv");
   * the id goes to the DAO and the type to exportFile.
   */
  val idAndType: Reads[(Long, String)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "type").read[String]
    ).tupled

  /**
   * Both years are required; they set the DAO's range and also the columns of the header.
   */
  val yearsAndType: Reads[(Int, Int, String)] = (
    (JsPath \ "startYear").read[Int] and
      (JsPath \ "endYear").read[Int] and
      (JsPath \ "type").read[String]
    ).tupled

  /**
   * "ids" must be an array of integers; an empty array passes validation and reaches the DAO as it
   * is.
   */
  val surveyAndIds: Reads[(Long, Seq[Int], String)] = (
    (JsPath \ "idSurvey").read[Long] and
      (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "type").read[String]
    ).tupled

  /**
   * The dates use readNullable, so a missing or null date becomes None, while "ids" and "type" are
   * required.
   */
  val exploitationsdAndType: Reads[(Seq[Long], Option[DateTime], Option[DateTime], String)] = (
    (JsPath \ "ids").read[Seq[Long]] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime] and
      (JsPath \ "type").read[String]
    ).tupled

  def getExportAgencySurvey(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    // fold sends the validation errors to badInput and the tuple to exportFile, so both branches
    // return the JSON string.
    message.validate[(Long, String)](idAndType).fold(badInput, tuple =>
      exportFile(tuple._2, "export_agency_survey", ExportAgencySurvey.getHeaders, agriDao.getExportAgencySurvey(tuple._1)))
  }

  def getExportSurveyUsagesReal(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, String)](idAndType).fold(badInput, tuple =>
      exportFile(tuple._2, "export_survey_usages_real", ExportSurveyUsagesReal.getHeaders, agriDao.getExportSurveyUsagesReal(tuple._1)))
  }

  def getExportSurveyNoUses(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, String)](idAndType).fold(badInput, tuple =>
      exportFile(tuple._2, "export_survey_no_uses", ExportSurveyNoUses.getHeaders, agriDao.getExportSurveyNoUses(tuple._1)))
  }

  def exportPARFull(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, String)](idAndType).fold(badInput, tuple =>
      exportFile(tuple._2, "export_par_full", ExportPARFullData.getHeaders, agriDao.getExportPARFull(tuple._1)))
  }

  def getExportVolumesHisto(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Int, Int, String)](yearsAndType).fold(badInput, tuple => {
      val (startYear, endYear, exportType) = tuple
      // The header is built from the same year range as the data, so its columns follow the years
      // asked for.
      exportFile(exportType, "export_volumes_histo", ExportVolumesHistoFormatted.getHeaders(startYear, endYear),
        agriDao.getExportVolumesHisto(startYear, endYear))
    })
  }

  /** The parameters are ServicesParameter's fields; the file type is the message's "type", as for the other exports. */
  def getExploitationsServices(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    // The message is read twice, once whole as ServicesParameter and once for "type". Through
    // flatMap, a ServicesParameter error is reported alone, and "type" is checked only after that
    // passes.
    message.validate[ServicesParameter].flatMap(params => (message \ "type").validate[String].map((params, _))).fold(badInput, tuple =>
      exportFile(tuple._2, "export_exploitations_services", ExportServiceData.getHeaders, agriDao.getExploitationsServices(tuple._1)))
  }

  /** The survey is read with the login of the RPC's user. */
  def exportContactsSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, Seq[Int], String)](surveyAndIds).fold(badInput, tuple => {
      val (idSurvey, ids, exportType) = tuple
      exportFile(exportType, "export_contacts_survey", ExportContactsSurveyData.getHeaders, agriDao.getContactsSurvey(idSurvey, ids, user))
    })
  }

  def exportConsosSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, String)](idAndType).fold(badInput, tuple =>
      exportFile(tuple._2, "export_consos_survey", ExportSurveyConsoData.getHeaders, agriDao.getExportSurveyConso(tuple._1)))
  }

  def exportConsosAllSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Long, String)](idAndType).fold(badInput, tuple =>
      exportFile(tuple._2, "export_consos_all_survey", ExportConsumptionSurvey.getHeaders, agriDao.getExportSurveyConsosAll(tuple._1)))
  }

  def exportConsosExploitations(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[(Seq[Long], Option[DateTime], Option[DateTime], String)](exploitationsdAndType).fold(badInput, tuple => {
      val (ids, startDate, endDate, exportType) = tuple
      // The dates go to the DAO as read, None included.
      exportFile(exportType, "export_consos_exploitations", ExportConsumptionExploitation.getHeaders,
        agriDao.getExploitationsConsos(ids, startDate, endDate))
    })
  }

  /**
   * It takes Any so it can serve as the error branch of every fold, whatever the Reads; the error
   * is logged and the caller gets the 400 JSON string.
   */
  private def badInput(error: Any): String = {
    logUtil.error(s"Error validating the export parameters from message : " + error)
    Json.obj("error" -> 400).toString()
  }

  /**
   * As ExportController's exports: "xlsm" is delivered as .xlsx, and an unknown type throws to the
   * caller. The header row is put first so that the shared file builder treats it as row 0.
   */
  private def exportFile(exportType: String, fileName: String, header: Seq[String], dataCells: Seq[Seq[ExportedData]]): String = {
    // dataCells is passed by value, so the DAO query has already run by the time an unknown type
    // throws here.
    val extension = exportType match {
      case "csv" => "csv"
      // For exportPARFull with type "xlsm" the file is named export_par_full.xlsx, while the
      // builder still receives "xlsm".
      case "xlsm" => "xlsx"
      case "xlsx" => "xlsx"
      case _ => throw new Exception("Unkwnown Export Type")
    }

    // Each label becomes a cell holding Some(label), the same cell type as the data rows.
    val dataWithHeader = header.map(h => new ExportedData(Some(h))) +: dataCells

    // The requested exportType, not the mapped extension, is passed on, so the builder decides how
    // "xlsm" is written.
    val result = XLSorCSVExportController.exportFile(exportType, dataWithHeader)

    // The bytes are Base64-encoded into a String so they fit in the JSON; filename and extension
    // both come from the mapped extension.
    Json.obj("file" -> Json.obj(
      "filename" -> s"$fileName.$extension",
      "extension" -> s"$extension",
      "content" -> new String(Base64.getEncoder.encode(result))
    )).toString()
  }
}
