/*
 * Checks the zipped measures export. The controller reads the exportData entries and the data
 * types from the JSON parameters and writes one file per entry in the requested format. It then
 * zips the files under EXPORT/tmp and removes its working folder. The piezometry test exports one
 * station twice, once as CSV and once as XLSX; the quality test shows analyses written in their
 * own columns whatever data types are asked.
 */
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
    // Two raw measures of type -1 for piezometer 9812; only valeur, not valeurngf, shows in the
    // expected CSV.
    Seq("piezometres WHERE codepiezometre = 9812", "chroniques_brutes WHERE codepiezometre = 9812").foreach(t => TestApp.update("DELETE FROM " + t))
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES (9812, '09812X0001', 'Forage 9812')")
    TestApp.update("""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeur, valeurngf) VALUES
      (9812, -1, '2022-05-01 08:00', 4.5, 101.5), (9812, -1, '2022-05-02 08:00', 3.25, 102.75)""")
    TestApp.directory("EXPORT_DIRECTORY")
  }

  @Test def zipsAFileOfThePiezometersMeasuresPerRequestedFile(): Unit = {
    val station = Json.obj("id" -> 9812, "code" -> "09812X0001", "name" -> "Forage 9812", "stationType" -> "piezometry")
    // Both entries point at the same station, so the zip tells the two files apart by their
    // filename alone; data type -1 is named Profondeur, the label printed in the Type column.
    val params = Json.obj("exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "csv", "filename" -> "piezo_9812"),
      Json.obj("station" -> station, "exportType" -> "xlsx", "filename" -> "piezo_9812_b")), "dataTypes" -> Json.arr(Json.obj("id" -> -1, "name" -> "Profondeur")))
    // The station type passed last, piezometry, becomes the prefix of the zip's name.
    val path = controller.exportStationsMeasuresZip(ExportTmp(9812, "stationsMeasures", Some(params.toString), 2, None, None, DateTime.now,
      None, Some("piezometry")), 9812)

    // The returned path starts with EXPORT/ and ends with a date and time stamp of the form
    // yyyyMMdd_HHmmss.
    assertTrue(path, path.matches("EXPORT/tmp/piezometry_\\d{8}_\\d{6}\\.zip"))
    // Dropping the EXPORT/ prefix gives the path relative to EXPORT_DIRECTORY.
    val zip = new ZipFile(new File(sys.env("EXPORT_DIRECTORY"), path.stripPrefix("EXPORT/")))
    // Entry names are the requested filename plus the export type as extension; sorting removes
    // any dependence on the order inside the zip.
    assertEquals(Seq("piezo_9812.csv", "piezo_9812_b.xlsx"), zip.entries().asScala.map(_.getName).toSeq.sorted)
    val csv = Source.fromInputStream(zip.getInputStream(zip.getEntry("piezo_9812.csv"))).getLines().toSeq
    // Values are written with three decimals (4.5 as 4.500), dates as dd/MM/yyyy HH:mm:ss, and
    // empty fields as a single space.
    assertEquals(Seq("Code;Name;Date;Valeur;Type;Statut;Qualification;Point Initial", "09812X0001;Forage 9812;01/05/2022 08:00:00;4.500;Profondeur; ; ; ",
      "09812X0001;Forage 9812;02/05/2022 08:00:00;3.250;Profondeur; ; ; "), csv)
    val sheet = new XSSFWorkbook(zip.getInputStream(zip.getEntry("piezo_9812_b.xlsx"))).getSheetAt(0)
    assertEquals(Seq("Code", "09812X0001", "09812X0001"), (0 to 2).map(sheet.getRow(_).getCell(0).getStringCellValue))
    // The folder that held the files before zipping, named like the zip without .zip, is gone.
    assertFalse(new File(sys.env("EXPORT_DIRECTORY"), path.stripPrefix("EXPORT/").stripSuffix(".zip")).exists())
  }

  /** Quality exports ignore the data types: the analyses come once, under their own header, a place off the list left blank. */
  @Test def aQualityStationGivesItsAnalysesOnceUnderTheirOwnHeader(): Unit = {
    Seq("qualitometres", "prelevements", "chroniques_analyses").foreach(t => TestApp.update(s"DELETE FROM $t WHERE codequalitometre = 9813"))
    TestApp.update("INSERT INTO qualitometres (codequalitometre, codebss, nom) VALUES (9813, '09813X0001', 'Source 9813')")
    // The sampling date is stored as text and comes back unchanged in the third column.
    TestApp.update("INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut) VALUES (9813, 1, 1, '15/03/2023 10:30:00')")
    TestApp.update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, codeoperation, codeparametre, resultat,
      codelieu) VALUES (9813, 1, 1, 1, '9813', 12.5, '9813')""")
    val station = Json.obj("id" -> 9813, "code" -> "09813X0001", "name" -> "Source 9813", "stationType" -> "quality")
    // Two data types are asked, yet the expected CSV holds a single row for the one analysis.
    val params = Json.obj("exportData" -> Json.arr(Json.obj("station" -> station, "exportType" -> "csv", "filename" -> "quality_9813")),
      "dataTypes" -> Json.arr(Json.obj("id" -> -1, "name" -> "Profondeur"), Json.obj("id" -> -2, "name" -> "Pluie")))
    val path = controller.exportStationsMeasuresZip(ExportTmp(9813, "stationsMeasures", Some(params.toString), 2, None, None, DateTime.now,
      None, Some("quality")), 9813)

    val zip = new ZipFile(new File(sys.env("EXPORT_DIRECTORY"), path.stripPrefix("EXPORT/")))
    val csv = Source.fromInputStream(zip.getInputStream(zip.getEntry("quality_9813.csv"))).getLines().map(_.split(";").toSeq).toSeq
    assertEquals(Seq("Code", "Nom", "Date de prélèvement"), csv.head.take(3))
    // Columns 8 and 10 hold the parameter code 9813 and the result 12.5; column 23 is the place
    // column.
    assertEquals(Seq(Seq("09813X0001", "Source 9813", "15/03/2023 10:30:00", "9813", "12.5", " ")),
      csv.tail.map(r => r.take(3) ++ Seq(r(8), r(10), r(23))))
  }
}
