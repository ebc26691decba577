package controllers.exportTmp.stationMeasures

import java.io.File
import java.util.zip.ZipFile

import fr.aquasys.daeau.export.exportTmp.ExportTmp
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.TestApp

import scala.io.Source
import scala.jdk.CollectionConverters._

class ExportStationMeasuresControllerTest {
  private val controller = TestApp.instance[ExportStationMeasuresController]

  @Before def clean(): Unit = {
    Seq("piezometres WHERE codepiezometre = 9812", "chroniques_brutes WHERE codepiezometre = 9812").foreach(t => TestApp.update("DELETE FROM " + t))
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES (9812, '09812X0001', 'Forage 9812')")
    TestApp.update("""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeur, valeurngf) VALUES
      (9812, -1, '2022-05-01 08:00', 4.5, 101.5), (9812, -1, '2022-05-02 08:00', 3.25, 102.75)""")
    TestApp.directory("EXPORT_DIRECTORY")
  }

  @Test def zipsAFileOfThePiezometersMeasuresPerRequestedFile(): Unit = {
    val station = Json.obj("id" -> 9812, "code" -> "09812X0001", "name" -> "Forage 9812", "stationType" -> "piezometry")
    val params = Json.obj("exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "csv", "filename" -> "piezo_9812"),
      Json.obj("station" -> station, "exportType" -> "xlsx", "filename" -> "piezo_9812_b")), "dataTypes" -> Json.arr(Json.obj("id" -> -1, "name" -> "Profondeur")))
    val path = controller.exportStationsMeasuresZip(ExportTmp(9812, "stationsMeasures", Some(params.toString), 2, None, None, DateTime.now,
      None, Some("piezometry")), 9812)

    assertTrue(path, path.matches("EXPORT/tmp/piezometry_\\d{8}_\\d{6}\\.zip"))
    val zip = new ZipFile(new File(sys.env("EXPORT_DIRECTORY"), path.stripPrefix("EXPORT/")))
    assertEquals(Seq("piezo_9812.csv", "piezo_9812_b.xlsx"), zip.entries().asScala.map(_.getName).toSeq.sorted)
    val csv = Source.fromInputStream(zip.getInputStream(zip.getEntry("piezo_9812.csv"))).getLines().toSeq
    assertEquals(Seq("Code;Name;Date;Valeur;Type;Statut;Qualification;Point Initial", "09812X0001;Forage 9812;01/05/2022 08:00:00;4.500;Profondeur; ; ; ",
      "09812X0001;Forage 9812;02/05/2022 08:00:00;3.250;Profondeur; ; ; "), csv)
    val sheet = new XSSFWorkbook(zip.getInputStream(zip.getEntry("piezo_9812_b.xlsx"))).getSheetAt(0)
    assertEquals(Seq("Code", "09812X0001", "09812X0001"), (0 to 2).map(sheet.getRow(_).getCell(0).getStringCellValue))
    assertFalse(new File(sys.env("EXPORT_DIRECTORY"), path.stripPrefix("EXPORT/").stripSuffix(".zip")).exists())
  }
}
