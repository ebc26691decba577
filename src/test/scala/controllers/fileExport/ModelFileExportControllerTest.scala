/*
 * Tests ModelFileExportController.export, which fills a model found in MODELS_DIRECTORY/<station
 * folder> with a station's bookmark values and writes the result in EXPORT_DIRECTORY. In xlsx
 * models, cells that start with "#" are replaced; in docx models, named bookmarks are filled. The
 * tests read the output back with Apache POI. Before every test, piezometer 9633 is rebuilt with
 * its commune and three raw measures, and hydrometric station 9636 is removed, so the station
 * tests start from known rows.
 */
package controllers.fileExport

import java.io.{File, FileInputStream, FileOutputStream}
import java.math.BigInteger

import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}
import testutil.TestApp

import scala.jdk.CollectionConverters._

class ModelFileExportControllerTest {
  private val controller = TestApp.instance[ModelFileExportController]

  /**
   * Deleting before inserting lets the fixed codes be inserted again on every run.
   */
  @Before def clean(): Unit = {
    Seq("piezometres WHERE codepiezometre = 9633", "chroniques_brutes WHERE codepiezometre = 9633", "communes WHERE codecommune = '96330'",
      "stations_hydro WHERE codestation = 9636")
      .foreach(t => TestApp.update("DELETE FROM " + t))
    TestApp.update("""INSERT INTO piezometres (codepiezometre, codebss, nom, codecommune) VALUES (9633, '09633X0003', 'Forage 9633', '96330')""")
    TestApp.update("INSERT INTO communes (codecommune, nom) VALUES ('96330', 'Pontville')")
    TestApp.update("""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeur, valeurngf) VALUES
      (9633, -1, '2021-03-01 08:00', 4, 101.5), (9633, -1, '2021-03-01 18:00', 3.25, 102.25), (9633, -1, '2021-03-02 08:00', 5.5, 100)""")
    // Called only so that EXPORT_DIRECTORY is ready for the export.
    TestApp.directory("EXPORT_DIRECTORY")
  }

  /**
   * The default folder is the one the export searches for piezometry models; the hydrometry test
   * uses HYDROMETRIE.
   */
  private def models(folder: String = "PIEZOMETRIE"): File = {
    val dir = new File(TestApp.directory("MODELS_DIRECTORY"), folder)
    dir.mkdirs()
    dir
  }

  /** An xlsx model whose first sheet has these cells, row by row. */
  private def excelModel(file: File, rows: Seq[Seq[String]]): Unit = {
    val workbook = new XSSFWorkbook()
    val sheet = workbook.createSheet("Fiche")
    // All values are written as string cells, so the "#" markers are text and empty strings stay
    // as blank cells.
    rows.zipWithIndex.foreach { case (cells, r) => val row = sheet.createRow(r); cells.zipWithIndex.foreach { case (v, c) => row.createCell(c).setCellValue(v) } }
    val out = new FileOutputStream(file)
    workbook.write(out)
    out.close()
  }

  /**
   * With resultFileName Some("fiche_9633") the output is fiche_9633 plus the model's extension;
   * with None it falls back to <model name>_export.
   */
  private def export(model: String, stationId: String = "9633", resultFileName: Option[String] = Some("fiche_9633"),
                     stationType: String = "piezometry"): JsValue =
    Json.parse(controller.export(Json.obj("user" -> "admin", "stationId" -> stationId, "stationType" -> stationType,
      "filenameModelExport" -> model, "resultFileName" -> resultFileName), Map(), "", ""))

  @Test def fillsTheBookmarkCellsOfAnExcelModel(): Unit = {
    // This grid mixes known bookmarks, an unknown marker (#INCONNU), a marker with no value
    // (#ANNEE) and a table marker (#CHRONIQUES_NGF) in column 3.
    excelModel(new File(models(), "fiche.xlsx"), Seq(Seq("#NOM_PIEZO", "#CODE_BSS", "", "#CHRONIQUES_NGF"), Seq("#COMMUNE", "#ANNEE"), Seq("#INCONNU")))

    val targetPath = (export("fiche.xlsx") \ "targetPath").as[String]
    assertEquals(new File(sys.env("EXPORT_DIRECTORY"), "fiche_9633.xlsx").getCanonicalPath, new File(targetPath).getCanonicalPath)
    val filled = new XSSFWorkbook(new FileInputStream(targetPath)).getSheet("Fiche")
    def text(r: Int, c: Int) = filled.getRow(r).getCell(c).getStringCellValue
    // Known markers get their values, #ANNEE becomes "ANNEE" without its "#", and #INCONNU becomes
    // empty.
    assertEquals(Seq("Forage 9633", "09633X0003", "Pontville", "ANNEE", ""), Seq(text(0, 0), text(0, 1), text(1, 0), text(1, 1), text(2, 0)))
    // the measures' table: a line a day, with the day's highest level in NGF
    assertEquals(Seq(102.25, 100.0), Seq(0, 1).map(r => filled.getRow(r).getCell(4).getNumericCellValue))
    // The marker's own cell is rewritten as a numeric cell.
    assertEquals(CellType.NUMERIC, filled.getRow(0).getCell(3).getCellType)
    // no temporary copy of the model is left
    assertEquals(Seq("fiche_9633.xlsx"), new File(sys.env("EXPORT_DIRECTORY")).list().toSeq.filter(_.startsWith("fiche")))
  }

  @Test def fillsAHydrometricStationsModelFromItsFolder(): Unit = {
    TestApp.update("INSERT INTO stations_hydro (codestation, codehydro, nom, codecommune) VALUES (9636, 'H9636', 'Station 9636', '96330')")
    excelModel(new File(models("HYDROMETRIE"), "hydro.xlsx"), Seq(Seq("#CODE_STATION", "#NOM_STATION", "#COMMUNE", "#DEPARTEMENT")))
    val filled = new XSSFWorkbook(new FileInputStream((export("hydro.xlsx", "9636", stationType = "hydrometry") \ "targetPath").as[String]))
    // CODE_STATION is codehydro "H9636", not the numeric code, and DEPARTEMENT "96" is the start
    // of commune code 96330.
    assertEquals(Seq("H9636", "Station 9636", "Pontville", "96"), (0 to 3).map(filled.getSheet("Fiche").getRow(0).getCell(_).getStringCellValue))
  }

  @Test def fillsTheBookmarksOfAWordModel(): Unit = {
    val document = new XWPFDocument()
    val paragraph = document.createParagraph()
    paragraph.createRun().setText("Station : ")
    // The bookmark start and end share id 1 and enclose no run, so the export has to insert the
    // value between them.
    val start = paragraph.getCTP.addNewBookmarkStart()
    start.setName("NOM_PIEZO")
    start.setId(BigInteger.ONE)
    paragraph.getCTP.addNewBookmarkEnd().setId(BigInteger.ONE)
    paragraph.createRun().setText(" (fin)")
    val out = new FileOutputStream(new File(models(), "fiche.docx"))
    document.write(out)
    out.close()

    // Without resultFileName the output name is built from the model's name: fiche_export.docx.
    val targetPath = (export("fiche.docx", resultFileName = None) \ "targetPath").as[String]
    assertTrue(targetPath.endsWith("fiche_export.docx"))
    // The value lands between the two runs, and the paragraph reads as a single line.
    assertEquals(Seq("Station : Forage 9633 (fin)"),
      new XWPFDocument(new FileInputStream(targetPath)).getParagraphs.asScala.map(_.getText).toSeq)
  }

  @Test def answersAnErrorForABadInputModelOrStation(): Unit = {
    // Without a model and a type the request is rejected with error 400.
    assertEquals(400, (Json.parse(controller.export(Json.obj("stationId" -> "9633"), Map(), "", "")) \ "error").as[Int])
    models()
    // An existing folder is not enough: a pdf model and an xlsx absent from the folder both give
    // error 500.
    assertEquals(500, (export("fiche.pdf") \ "error").as[Int])
    assertEquals(500, (export("absent.xlsx") \ "error").as[Int])
    val unknownStation = export("fiche.xlsx", stationId = "9639")
    // For an unknown station the answer holds only the error code and a message naming the code
    // and the type.
    assertEquals(Json.obj("error" -> 500, "message" -> "Can't find the station 9639 of type piezometry"), unknownStation)
  }
}
