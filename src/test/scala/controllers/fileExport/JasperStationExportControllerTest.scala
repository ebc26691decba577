package controllers.fileExport

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{InflaterInputStream, ZipEntry, ZipOutputStream}

import net.sf.jasperreports.engine.JasperCompileManager
import net.sf.jasperreports.engine.util.JRSaver
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, JsValue, Json}
import testutil.TestApp

class JasperStationExportControllerTest {
  private val controller = TestApp.instance[JasperStationExportController]

  @Before def clean(): Unit = {
    Seq("piezometres WHERE codepiezometre = 9101", "chroniques_brutes WHERE codepiezometre = 9101", "communes WHERE codecommune = '91010'",
      "qualitometres WHERE codequalitometre IN (9102, 9105)", "prelevements WHERE codequalitometre = 9102",
      "qualitometres_points_operations WHERE codequalitometre = 9102", "chroniques_analyses WHERE codequalitometre = 9102",
      "analyses_parametres WHERE code = '91020'", "analyses_unites WHERE code = '91021'", "methodes WHERE code IN ('91021', '91022')")
      .foreach(t => TestApp.update("DELETE FROM " + t))
  }

  /** EXPORT_DIRECTORY emptied, with its tmp folder, where the reports are unzipped and written. */
  private def exportDirectory(): File = {
    val dir = TestApp.directory("EXPORT_DIRECTORY")
    new File(dir, "tmp").mkdirs()
    dir
  }

  /** The zip of a report that prints its fields (JSON keys of the bookmarks), in the station type's models folder. */
  private def model(folder: String, name: String, fields: String*): Unit = {
    val dir = new File(TestApp.directory("MODELS_DIRECTORY"), folder)
    dir.mkdirs()
    val jrxml = s"""<jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="$name" pageWidth="595"
      pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
      ${fields.map(f => s"""<field name="$f" class="java.lang.String"><fieldDescription>$f</fieldDescription></field>""").mkString}
      <detail><band height="20"><textField><reportElement x="0" y="0" width="500" height="20"/>
      <textFieldExpression><![CDATA[${fields.map(f => "$F{" + f + "}").mkString(" + \" / \" + ")}]]></textFieldExpression>
      </textField></band></detail></jasperReport>"""
    val jasper = File.createTempFile(name, ".jasper")
    JRSaver.saveObject(JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes)), jasper.getPath)
    val zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")))
    zip.putNextEntry(new ZipEntry(name + ".jasper"))
    zip.write(Files.readAllBytes(jasper.toPath))
    zip.close()
  }

  /** The text that the PDF's pages show. */
  private def pdfText(path: String): String = {
    val pdf = new String(Files.readAllBytes(new File(path).toPath), "ISO-8859-1")
    "(?s)stream\r?\n(.*?)endstream".r.findAllMatchIn(pdf).map(m => scala.util.Try(new String(new InflaterInputStream(
      new ByteArrayInputStream(m.group(1).getBytes("ISO-8859-1"))).readAllBytes(), "ISO-8859-1")).getOrElse("")).mkString
  }

  private def export(stationId: Int, stationType: String, model: String): JsValue = Json.parse(controller.exportStationJasper(
    Json.obj("stationId" -> stationId, "stationType" -> stationType, "modelFileName" -> model, "user" -> "admin"), Map(), "", ""))

  @Test def fillsThePiezometerReportWithItsBookmarksAndDailyMaxima(): Unit = {
    val export = exportDirectory()
    TestApp.update("""INSERT INTO piezometres (codepiezometre, codebss, nom, codecommune) VALUES (9101, '09101X0001', 'Forage 9101', '91010')""")
    TestApp.update("INSERT INTO communes (codecommune, nom) VALUES ('91010', 'Moulinville')")
    // the depth below the landmark and the level
    TestApp.update("""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeur, valeurngf) VALUES
      (9101, -1, '2021-03-01 08:00', 4, 101.5), (9101, -1, '2021-03-01 18:00', 3.25, 102.25), (9101, -1, '2021-03-02 08:00', 5.5, 100)""")
    // a qualitometer of the same code gives the bookmarks that the piezometer lacks
    TestApp.update("INSERT INTO qualitometres (codequalitometre, codebss, nom, riviere) VALUES (9105, '09101X0001', 'Qualito 9105', 'La Juine')")
    model("PIEZOMETRIE", "fiche9101", "NOM_PIEZO", "CODE_BSS", "COMMUNE")

    val answer = this.export(9101, "piezometry", "fiche9101")
    val targetPath = (answer \ "targetPath").as[String]
    assertEquals(new File(export, "tmp/09101X0001_fiche9101.pdf").getPath, new File(targetPath).getPath)
    assertTrue(pdfText(targetPath).contains("(Forage 9101 / 09101X0001 / Moulinville)Tj"))
    val json = (answer \ "json").as[JsObject]
    assertEquals("Forage 9101", (json \ "NOM_PIEZO").as[String])
    assertEquals("91", (json \ "DEPARTEMENT").as[String])
    assertEquals(Seq("Forage 9101", "La Juine"), Seq("NOM_QUALITO", "RIVIERE").map(k => (json \ k).as[String]))
    // one point a day, the day's highest level
    assertEquals(Seq("01/03/2021 00:00:00" -> BigDecimal(102.25), "02/03/2021 00:00:00" -> BigDecimal(100)),
      (json \ "CHRONIQUES").as[Seq[JsObject]].map(p => (p \ "measureDate").as[String] -> (p \ "valeur").as[BigDecimal]))
    // the unzipped report is removed
    assertEquals(Seq("09101X0001_fiche9101.pdf"), new File(export, "tmp").list().toSeq)
  }

  @Test def fillsTheQualitometerReportWithItsSamples(): Unit = {
    exportDirectory()
    TestApp.update("INSERT INTO qualitometres (codequalitometre, codebss, nom) VALUES (9102, '09102X0002', 'Source 9102')")
    TestApp.update("INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut) VALUES (9102, 1, 91021, '2021-05-04')")
    TestApp.update("INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut) VALUES (9102, 91021, '2021-05-04 10:00')")
    TestApp.update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, codeparametre, codeunite, codemethode,
      resultat, coderemarque) VALUES (9102, 1, 1, '91020', '91021', '91022', 12.5, '1')""")
    TestApp.update("INSERT INTO analyses_parametres (code, nom) VALUES ('91020', 'Param 9102')")
    TestApp.update("INSERT INTO analyses_unites (code, nom, symbole) VALUES ('91021', 'milligramme par litre', 'mg/L')")
    TestApp.update("INSERT INTO methodes (code, nom, libellelong) VALUES ('91021', 'Unit code', 'Not the method'), ('91022', 'Spectro', 'Spectrophotometry')")
    model("QUALITE", "fiche9102", "NOM_QUALITO", "CODE_BSS")

    val answer = this.export(9102, "quality", "fiche9102")
    assertTrue(pdfText((answer \ "targetPath").as[String]).contains("(Source 9102 / 09102X0002)Tj"))
    val samples = (answer \ "json" \ "PRELEVEMENTS").as[Seq[JsObject]]
    assertEquals(Seq("04/05/2021 10:00:00"), samples.map(s => (s \ "dateprelevement").as[String]))
    val result = (samples.head \ "resultatsList").as[Seq[JsObject]].head
    assertEquals(Json.obj("code" -> "91020", "parametre" -> "Param 9102", "resultat" -> 12.5, "resultatinterprete" -> "12.5",
      "unite" -> "mg/L", "methode" -> "Spectro", "libmethode" -> "Spectrophotometry"),
      Json.toJsObject(result.value.view.filterKeys(Set("code", "parametre", "resultat", "resultatinterprete", "unite", "methode", "libmethode")).toMap))
  }

  @Test def failsOnABadInputAnUnknownStationOrModel(): Unit = {
    exportDirectory()
    assertEquals(400, (Json.parse(controller.exportStationJasper(Json.obj("stationId" -> 9101), Map(), "", "")) \ "error").as[Int])
    model("PIEZOMETRIE", "fiche9101", "NOM_PIEZO")
    val unknownStation = this.export(9101, "piezometry", "fiche9101")
    assertEquals("failed", (unknownStation \ "status").as[String])
    assertEquals("Unknown station type", (unknownStation \ "message").as[String])
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss) VALUES (9101, '09101X0001')")
    assertEquals("failed", (this.export(9101, "piezometry", "nomodel") \ "status").as[String])
  }
}
