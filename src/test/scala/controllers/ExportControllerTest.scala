/*
 * Drives the export handlers end to end over RabbitMQ: a Producer sends each request as a JSON
 * string on an ExportRouting key and blocks until the JSON reply arrives. The tests check the file
 * names and the decoded Base64 contents of csv, xlsx and zip answers. They also check that entries
 * pointing outside the target folders are dropped or refused, and which error codes unknown types
 * or missing fields receive.
 */
package controllers

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipInputStream

import domain.edition.installation.InstallationFull
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import testutil.TestApp

import scala.concurrent.Await
import scala.concurrent.duration._

/** The handlers of ExportController, called over RabbitMQ as the callers call them. */
class ExportControllerTest {
  // The controller is created only so that its handlers answer on the queues; the instance itself
  // is not used.
  TestApp.instance[ExportController]

  object Caller extends Producer

  /**
   * Waits at most one minute for the reply, after which Await.result throws a TimeoutException.
   */
  private def rpc(routingKey: String, message: JsValue): JsValue =
    Await.result(Caller.sendRPC[JsValue](routingKey, message.toString), 1.minute)

  private def content(answer: JsValue) = Base64.getDecoder.decode((answer \ "file" \ "content").as[String])

  private def entries(zip: Array[Byte]) = {
    val in = new ZipInputStream(new ByteArrayInputStream(zip))
    // getNextEntry returns null after the last entry, which ends the iteration; the names are
    // sorted so that the order of writing does not matter.
    Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toList.sorted
  }

  /**
   * One header row and one data row: the padded P1 checks trimming, and the number cell with its
   * format checks numeric xlsx output.
   */
  private val rows = Json.arr(Json.arr(Json.obj("value" -> "code"), Json.obj("value" -> "volume")),
    Json.arr(Json.obj("value" -> " P1 "), Json.obj("value" -> "1500", "cellType" -> "number", "format" -> "#,##0")))

  @Test def dataIsExportedAsTheTypeSays(): Unit = {
    val csv = rpc(EXPORT_DATA, Json.obj("data" -> rows, "type" -> "csv"))
    assertEquals("export_data.csv", (csv \ "file" \ "filename").as[String])
    assertEquals(s"code;volume${System.lineSeparator}P1;1500${System.lineSeparator}", new String(content(csv)))
    val separator = rpc(EXPORT_DATA, Json.obj("data" -> Json.arr(Json.arr(Json.obj("value" -> "P; 2"), Json.obj("value" -> "5\" pipe"))), "type" -> "csv"))
    // A value holding the separator or a quote is quoted, and the quotes inside it are doubled.
    assertEquals(s"\"P; 2\";\"5\"\" pipe\"${System.lineSeparator}", new String(content(separator)))
    val xlsm = rpc(EXPORT_DATA, Json.obj("data" -> rows, "type" -> "xlsm"))
    // A request for xlsm is answered with an xlsx file.
    assertEquals("export_data.xlsx", (xlsm \ "file" \ "filename").as[String])
    val cell = new XSSFWorkbook(new ByteArrayInputStream(content(xlsm))).getSheet("Export").getRow(1).getCell(1)
    assertEquals((1500.0, "#,##0"), (cell.getNumericCellValue, cell.getCellStyle.getDataFormatString))
    // An unknown type or a missing data field is answered with error 400.
    assertEquals(400, (rpc(EXPORT_DATA, Json.obj("data" -> rows, "type" -> "pdf")) \ "error").as[Int])
    assertEquals(400, (rpc(EXPORT_DATA, Json.obj("type" -> "csv")) \ "error").as[Int])
  }

  @Test def zipDataHoldsTheFilesThatCouldBeWritten(): Unit = {
    val tmp = new File(TestApp.directory("EXPORT_DIRECTORY"), "tmp")
    val files = Json.arr(Json.obj("data" -> rows, "exportType" -> "csv", "filename" -> "a"),
      Json.obj("data" -> rows, "exportType" -> "xlsx", "filename" -> "b"),
      Json.obj("data" -> rows, "exportType" -> "csv", "filename" -> "../c"))
    assertEquals(Json.obj("name" -> "lot.zip"), rpc(EXPORT_ZIP_DATA, Json.obj("exportData" -> files, "zipName" -> "lot")))
    // The ../c entry is left out of the zip, while a and b are kept under the lot folder.
    assertEquals(List("lot/", "lot/a.csv", "lot/b.xlsx"), entries(Files.readAllBytes(new File(tmp, "lot.zip").toPath)))
    // Neither the working lot folder nor a c.csv beside it remains after the call.
    assertFalse(new File(tmp, "lot").exists() || new File(tmp, "c.csv").exists())
    assertEquals(400, (rpc(EXPORT_ZIP_DATA, Json.obj("exportData" -> files, "zipName" -> "../lot")) \ "error").as[Int])
  }

  @Test def jobFilesOfTheUploadDirectoryAreZipped(): Unit = {
    val upload = TestApp.directory("UPLOAD_DIRECTORY")
    new File(upload, "DATA").mkdirs()
    Files.write(new File(upload, "DATA/a.csv").toPath, "a".getBytes)
    Files.write(new File(upload, "DATA/b.csv.DONE").toPath, "b".getBytes)
    // b.csv is found through its .DONE copy; none.csv and ../x produce no entry.
    val answer = rpc(EXPORT_ZIP_JOB_FILES, Json.obj("filesPath" -> Seq("DATA/a.csv", "DATA/b.csv", "DATA/none.csv", "../x"), "zipName" -> "jobs"))
    assertEquals("jobs.zip", (answer \ "file" \ "filename").as[String])
    // A direct match keeps the requested relative path as its entry name, while the .DONE match is
    // stored under the upload directory's absolute path without its leading slash.
    assertEquals(List("DATA/a.csv", upload.getPath.drop(1) + "/DATA/b.csv.DONE"), entries(content(answer)))
    // When none of the requested files exists, the answer is exactly error 404.
    assertEquals(Json.obj("error" -> 404), rpc(EXPORT_ZIP_JOB_FILES, Json.obj("filesPath" -> Seq("none.csv"), "zipName" -> "jobs")))
  }

  @Test def modelsAreTheFilesOfTheModelsDirectory(): Unit = {
    val models = TestApp.directory("MODELS_DIRECTORY")
    new File(models, "QUALITE").mkdirs()
    new File(models, "fiche.docx").createNewFile()
    // The QUALITE folder is not listed, only the file.
    assertEquals(Json.arr("fiche.docx"), rpc(GET_ALL_MODELS_IN_ENVIRONMENT, Json.obj()))
  }

  @Test def installationsExportsNameTheirFileAfterTheType(): Unit = {
    val full = rpc(EXPORT_INSTALLATIONS_FULL, Json.obj("type" -> "xlsm", "ids" -> Seq(999999)))
    assertEquals("export_installations_full.xlsx", (full \ "file" \ "filename").as[String])
    val header = new XSSFWorkbook(new ByteArrayInputStream(content(full))).getSheet("Export").getRow(0)
    // With no installation 999999, the sheet holds just the header, whose cell count
    // (getLastCellNum, a short) equals the size of the header list.
    assertEquals(InstallationFull.getHeaders.size.toShort, header.getLastCellNum)
    // Unlike the data export, this export answers an unknown type with error 500.
    assertEquals(500, (rpc(EXPORT_INSTALLATIONS_FULL, Json.obj("type" -> "pdf", "ids" -> Seq(1))) \ "error").as[Int])
    val hydro = rpc(EXPORT_HYDRO_OBS_CAMPAIGN, Json.obj("id" -> 999999, "exportType" -> "csv"))
    assertEquals("export_hydro_obs_campaign.csv", (hydro \ "file" \ "filename").as[String])
    // The hydro campaign csv of an unknown id still holds its 17 header columns.
    assertEquals(17, new String(content(hydro)).trim.split(";").length)
    assertEquals(Json.arr(), rpc(EXPORT_STEP_BASINS, Json.obj("id" -> 999999)))
    // Without an id the basins export answers 400, while an unknown id gives an empty array.
    assertEquals(400, (rpc(EXPORT_STEP_BASINS, Json.obj()) \ "error").as[Int])
  }
}
