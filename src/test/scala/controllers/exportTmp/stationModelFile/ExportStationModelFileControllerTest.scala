/*
 * Checks the model file export. A workbook in the PIEZOMETRIE models folder holds the #NOM_PIEZO
 * marker in cell A1 of its Fiche sheet. The controller fills one copy per station, collects the
 * copies in a folder, zips that folder under EXPORT/tmp and removes the folder. Each copy must
 * show its own station's name where the marker was.
 */
package controllers.exportTmp.stationModelFile

import java.io.{File, FileOutputStream}
import java.util.zip.ZipFile

import fr.aquasys.daeau.export.exportTmp.ExportTmp
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.TestApp

import scala.jdk.CollectionConverters._

class ExportStationModelFileControllerTest {
  private val controller = TestApp.instance[ExportStationModelFileController]

  @Before def clean(): Unit = {
    TestApp.update("DELETE FROM piezometres WHERE codepiezometre IN (9813, 9814)")
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES (9813, '09813X0001', 'Forage 9813'), (9814, '09814X0001', 'Forage 9814')")
    TestApp.directory("EXPORT_DIRECTORY")
    // The model is looked up under MODELS_DIRECTORY/PIEZOMETRIE for piezometry stations; the
    // parameters give only the model's file name.
    val models = new File(TestApp.directory("MODELS_DIRECTORY"), "PIEZOMETRIE")
    models.mkdirs()
    val workbook = new XSSFWorkbook()
    workbook.createSheet("Fiche").createRow(0).createCell(0).setCellValue("#NOM_PIEZO")
    val out = new FileOutputStream(new File(models, "fiche_9813.xlsx"))
    // The workbook is written and the stream closed before the export opens the file.
    workbook.write(out)
    out.close()
  }

  @Test def zipsTheModelFilledForEachStation(): Unit = {
    // The code built here, such as 09813X0001, matches the codebss inserted for each id; no name
    // is passed, so the names must come from the piezometres rows.
    def station(id: Int) = Json.obj("station" -> Json.obj("id" -> id, "code" -> s"0${id}X0001", "stationType" -> "piezometry"),
      "exportType" -> "xlsx", "filename" -> s"fiche_$id")
    val params = Json.obj("exportData" -> Json.arr(station(9813), station(9814)), "model" -> "fiche_9813.xlsx")
    val path = controller.exportStationsModelFileZip(ExportTmp(9813, "stationsModels", Some(params.toString), 2, None, None, DateTime.now, None), 9813, "admin")

    assertTrue(path, path.matches("EXPORT/tmp/export_stationModel_\\d+\\.zip"))
    val dir = path.stripPrefix("EXPORT/tmp/").stripSuffix(".zip")
    val zip = new ZipFile(new File(sys.env("EXPORT_DIRECTORY"), "tmp/" + dir + ".zip"))
    // Entries sit under a folder named like the zip; filtering on .xlsx leaves out entries that
    // are not workbooks, such as a folder entry.
    val files = zip.entries().asScala.map(_.getName).filter(_.endsWith(".xlsx")).toSeq.sorted
    assertEquals(Seq(s"$dir/fiche_9813.xlsx", s"$dir/fiche_9814.xlsx"), files)
    assertEquals(Seq("Forage 9813", "Forage 9814"), files.map(f =>
      new XSSFWorkbook(zip.getInputStream(zip.getEntry(f))).getSheet("Fiche").getRow(0).getCell(0).getStringCellValue))
    // The working folder no longer exists after the export.
    assertFalse(new File(sys.env("EXPORT_DIRECTORY"), "tmp/" + dir).exists())
  }
}
