/*
 * Runs JasperStationExportController.exportStationJasper end to end. Each test inserts station
 * rows with codes near 9631, then compiles a small JasperReports model and zips it into the
 * station type's folder under MODELS_DIRECTORY. It then calls the export and reads two things: the
 * bookmark JSON in the answer, and the text drawn in the PDF it wrote. The model prints its fields
 * joined by " / ", so one text operator in the PDF shows whether the bookmarks reached the report.
 * The @Before method deletes every row that the tests insert, so a rerun starts from clean tables.
 */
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
  /**
   * Obtained from TestApp, so it reads the test database and the directories that
   * TestApp.directory prepares.
   */
  private val controller = TestApp.instance[JasperStationExportController]

  /**
   * The deletions cover both the station rows and the lookup rows (communes, parameters, units,
   * methods), so the inserts in the tests cannot collide with rows left by an earlier run.
   */
  @Before def clean(): Unit = {
    Seq("piezometres WHERE codepiezometre = 9631", "chroniques_brutes WHERE codepiezometre = 9631", "communes WHERE codecommune = '96310'",
      "qualitometres WHERE codequalitometre IN (9632, 9635)", "prelevements WHERE codequalitometre = 9632",
      "qualitometres_points_operations WHERE codequalitometre = 9632",
      "qualitometres_points WHERE codequalitometre = 9632", "piezometres_info_geo WHERE codepiezometre = 9631", "chroniques_analyses WHERE codequalitometre = 9632",
      "analyses_parametres WHERE code = '96320'", "analyses_unites WHERE code = '96321'", "methodes WHERE code IN ('96321', '96322')")
      .foreach(t => TestApp.update("DELETE FROM " + t))
  }

  /** EXPORT_DIRECTORY emptied, with its tmp folder, where the reports are unzipped and written. */
  private def exportDirectory(): File = {
    // The export unzips the model into tmp and writes the PDF there; the piezometer test lists tmp
    // afterwards to check that only the PDF is left.
    val dir = TestApp.directory("EXPORT_DIRECTORY")
    new File(dir, "tmp").mkdirs()
    dir
  }

  /** The zip of a report that prints its fields (JSON keys of the bookmarks), in the station type's models folder. */
  private def model(folder: String, name: String, fields: String*): Unit = {
    // folder is the station type's models folder: PIEZOMETRIE for piezometry and QUALITE for
    // quality in these tests.
    val dir = new File(TestApp.directory("MODELS_DIRECTORY"), folder)
    dir.mkdirs()
    // Each field is a String whose fieldDescription equals its name, which is the JSON key that a
    // JasperReports JSON data source reads. The detail band joins the fields; for NOM_PIEZO,
    // CODE_BSS and COMMUNE the expression is $F{NOM_PIEZO} + " / " + $F{CODE_BSS} + " / " +
    // $F{COMMUNE}.
    val jrxml = s"""<jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="$name" pageWidth="595"
      pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
      ${fields.map(f => s"""<field name="$f" class="java.lang.String"><fieldDescription>$f</fieldDescription></field>""").mkString}
      <detail><band height="20"><textField><reportElement x="0" y="0" width="500" height="20"/>
      <textFieldExpression><![CDATA[${fields.map(f => "$F{" + f + "}").mkString(" + \" / \" + ")}]]></textFieldExpression>
      </textField></band></detail></jasperReport>"""
    // The report is compiled into a temporary .jasper file, which is then stored as name.jasper
    // inside name.zip, the archive that the export unzips.
    val jasper = File.createTempFile(name, ".jasper")
    JRSaver.saveObject(JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes)), jasper.getPath)
    val zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")))
    zip.putNextEntry(new ZipEntry(name + ".jasper"))
    zip.write(Files.readAllBytes(jasper.toPath))
    zip.close()
  }

  /** The text that the PDF's pages show. */
  private def pdfText(path: String): String = {
    // ISO-8859-1 maps each byte to one character, so the regex can cut the raw stream bodies out
    // of the file, and getBytes gives the same bytes back.
    val pdf = new String(Files.readAllBytes(new File(path).toPath), "ISO-8859-1")
    "(?s)stream\r?\n(.*?)endstream".r.findAllMatchIn(pdf).map(m => scala.util.Try(new String(new InflaterInputStream(
      new ByteArrayInputStream(m.group(1).getBytes("ISO-8859-1"))).readAllBytes(), "ISO-8859-1")).getOrElse("")).mkString
  }

  /**
   * Builds the request JSON that the controller parses, and passes an empty map and two empty
   * strings as the remaining arguments.
   */
  private def export(stationId: Int, stationType: String, model: String): JsValue = Json.parse(controller.exportStationJasper(
    Json.obj("stationId" -> stationId, "stationType" -> stationType, "modelFileName" -> model, "user" -> "admin"), Map(), "", ""))

  @Test def fillsThePiezometerReportWithItsBookmarksAndDailyMaxima(): Unit = {
    val export = exportDirectory()
    // The BSS code 09631X0001 names the PDF, and the commune code 96310 gives both the commune
    // name and the department.
    TestApp.update("""INSERT INTO piezometres (codepiezometre, codebss, nom, codecommune) VALUES (9631, '09631X0001', 'Forage 9631', '96310')""")
    TestApp.update("INSERT INTO communes (codecommune, nom) VALUES ('96310', 'Moulinville')")
    // the depth below the landmark and the level
    TestApp.update("""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeur, valeurngf) VALUES
      (9631, -1, '2021-03-01 08:00', 4, 101.5), (9631, -1, '2021-03-01 18:00', 3.25, 102.25), (9631, -1, '2021-03-02 08:00', 5.5, 100)""")
    // a qualitometer of the same code gives the bookmarks that the piezometer lacks
    TestApp.update("INSERT INTO qualitometres (codequalitometre, codebss, nom, riviere) VALUES (9635, '09631X0001', 'Qualito 9635', 'La Juine')")
    // Values are given by position; the export later shows 'GEOL 0990' as CARTE_GEOLOGIQUE and
    // 'AB' as SECTION.
    TestApp.update("INSERT INTO piezometres_info_geo VALUES (9631, 'IGN 2743', 'GEOL 0990', 'P-12', 'AB')")
    // The model prints exactly the three bookmarks that the PDF check expects, in this order.
    model("PIEZOMETRIE", "fiche9631", "NOM_PIEZO", "CODE_BSS", "COMMUNE")

    val answer = this.export(9631, "piezometry", "fiche9631")
    val targetPath = (answer \ "targetPath").as[String]
    // The PDF is named <BSS code>_<model name>.pdf and is written in EXPORT_DIRECTORY/tmp.
    assertEquals(new File(export, "tmp/09631X0001_fiche9631.pdf").getPath, new File(targetPath).getPath)
    val text = pdfText(targetPath)
    // The text is passed as the message so that a failure shows what the PDF actually contains.
    assertTrue(text, text.contains("(Forage 9631 / 09631X0001 / Moulinville)Tj"))
    val json = (answer \ "json").as[JsObject]
    assertEquals("Forage 9631", (json \ "NOM_PIEZO").as[String])
    // The department is the first two characters of the commune code 96310.
    assertEquals("96", (json \ "DEPARTEMENT").as[String])
    // the measures run from 01/03/2021 to 02/03/2021: the start
    assertEquals("01/03/2021", (json \ "ANNEE_DEBUT_MESURE").as[String])
    // NOM_QUALITO is the piezometer's own name, not "Qualito 9635", while RIVIERE comes from the
    // qualitometer that shares the BSS code.
    assertEquals(Seq("Forage 9631", "La Juine"), Seq("NOM_QUALITO", "RIVIERE").map(k => (json \ k).as[String]))
    assertEquals(Seq("GEOL 0990", "AB"), Seq("CARTE_GEOLOGIQUE", "SECTION").map(k => (json \ k).as[String]))
    // one point a day, the day's highest level
    assertEquals(Seq("01/03/2021 00:00:00" -> BigDecimal(102.25), "02/03/2021 00:00:00" -> BigDecimal(100)),
      (json \ "CHRONIQUES").as[Seq[JsObject]].map(p => (p \ "measureDate").as[String] -> (p \ "valeur").as[BigDecimal]))
    // the unzipped report is removed
    assertEquals(Seq("09631X0001_fiche9631.pdf"), new File(export, "tmp").list().toSeq)
  }

  @Test def fillsTheQualitometerReportWithItsSamples(): Unit = {
    // Called only to prepare EXPORT_DIRECTORY and its tmp folder.
    exportDirectory()
    TestApp.update("INSERT INTO qualitometres (codequalitometre, codebss, nom) VALUES (9632, '09632X0002', 'Source 9632')")
    TestApp.update("INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut) VALUES (9632, 1, 96321, '2021-05-04')")
    // The sample shows this operation's date, 04/05/2021 10:00:00, and not its own date without a
    // time.
    TestApp.update("INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut) VALUES (9632, 96321, '2021-05-04 10:00')")
    TestApp.update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, codeparametre, codeunite, codemethode,
      resultat, coderemarque) VALUES (9632, 1, 1, '96320', '96321', '96322', 12.5, '1')""")
    TestApp.update("INSERT INTO analyses_parametres (code, nom) VALUES ('96320', 'Param 9632')")
    TestApp.update("INSERT INTO analyses_unites (code, nom, symbole) VALUES ('96321', 'milligramme par litre', 'mg/L')")
    // Method 96321 has the same code as the unit. The expected methode "Spectro" shows that the
    // method is joined on codemethode 96322, not on codeunite.
    TestApp.update("INSERT INTO methodes (code, nom, libellelong) VALUES ('96321', 'Unit code', 'Not the method'), ('96322', 'Spectro', 'Spectrophotometry')")
    // its water support point: 120 long, 8 wide
    TestApp.update("INSERT INTO qualitometres_points (codequalitometre, codepoint, identifiant, longeurtotale, largeurdebit) VALUES (9632, 2, '031', 120, 8)")
    model("QUALITE", "fiche9632", "NOM_QUALITO", "CODE_BSS")

    val answer = this.export(9632, "quality", "fiche9632")
    assertTrue(pdfText((answer \ "targetPath").as[String]).contains("(Source 9632 / 09632X0002)Tj"))
    // largeurdebit 8 and longeurtotale 120 of the water point come back as the strings "8.0" and
    // "120.0".
    assertEquals(Seq("8.0", "120.0"), Seq("LARGEUR_EAU", "LONGUEUR_EAU").map(k => (answer \ "json" \ k).as[String]))
    val samples = (answer \ "json" \ "PRELEVEMENTS").as[Seq[JsObject]]
    assertEquals(Seq("04/05/2021 10:00:00"), samples.map(s => (s \ "dateprelevement").as[String]))
    val result = (samples.head \ "resultatsList").as[Seq[JsObject]].head
    // Only the listed keys are compared. resultatinterprete is the result as text, and unite is
    // the unit's symbol, not its name.
    assertEquals(Json.obj("code" -> "96320", "parametre" -> "Param 9632", "resultat" -> 12.5, "resultatinterprete" -> "12.5",
      "unite" -> "mg/L", "methode" -> "Spectro", "libmethode" -> "Spectrophotometry"),
      Json.toJsObject(result.value.view.filterKeys(Set("code", "parametre", "resultat", "resultatinterprete", "unite", "methode", "libmethode")).toMap))
  }

  @Test def failsOnABadInputAnUnknownStationOrModel(): Unit = {
    exportDirectory()
    // A request without a type, a model or a user gets an answer with error 400 instead of an
    // exception.
    assertEquals(400, (Json.parse(controller.exportStationJasper(Json.obj("stationId" -> 9631), Map(), "", "")) \ "error").as[Int])
    model("PIEZOMETRIE", "fiche9631", "NOM_PIEZO")
    // The model exists but piezometer 9631 is not in the table yet; the answer is status "failed"
    // with the message "Unknown station type".
    val unknownStation = this.export(9631, "piezometry", "fiche9631")
    assertEquals("failed", (unknownStation \ "status").as[String])
    assertEquals("Unknown station type", (unknownStation \ "message").as[String])
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss) VALUES (9631, '09631X0001')")
    // Once the station exists, a model name with no zip in the folder still gives status "failed".
    assertEquals("failed", (this.export(9631, "piezometry", "nomodel") \ "status").as[String])
  }
}
