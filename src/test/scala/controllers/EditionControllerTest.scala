/*
 * Tests EditionController's PDF editions against the declaration and visit rows inserted by
 * EditionRows. report() compiles a one-line Jasper report, model() zips it as main.jasper under a
 * models folder, and text() inflates the PDF's first stream to search its Tj operators. The tests
 * cover the JSON handlers, the single declaration, synthesis and notification PDFs, and the
 * installation visit. They also cover the zip job driven by export_tmp rows, with its progress,
 * its stop on an aborted execution and its failure on a missing declaration.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{InflaterInputStream, ZipEntry, ZipFile, ZipOutputStream}

import controllers.fileExport.{EditionRows, EmptyDeclarationEdition, SyntheseEdition}
import fr.aquasys.daeau.export.exportTmp.ExportTmpDao
import net.sf.jasperreports.engine.JasperCompileManager
import net.sf.jasperreports.engine.util.JRSaver
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}
import testutil.TestApp
import testutil.TestApp.{query, update}

import scala.jdk.CollectionConverters._
import scala.util.Try

/** The editions of AgriEditionsTest's declaration 9705 (EX9701, 2024) and InstallationEditionTest's visit, filled into models. */
class EditionControllerTest {
  private val controller = TestApp.instance[EditionController]
  private var models: File = _
  private var tmp: File = _

  @Before def rows(): Unit = {
    EditionRows.agri()
    update("DELETE FROM export_tmp WHERE login = 'edition9'")
    update("DELETE FROM jobs_execution WHERE id BETWEEN 9700 AND 9799")
    models = TestApp.directory("MODELS_DIRECTORY")
    tmp = new File(TestApp.directory("EXPORT_DIRECTORY"), "tmp")
    // The models are extracted there.
    tmp.mkdir()
    Seq("EDITION_DIRECTORY", "UPLOAD_DIRECTORY").foreach(TestApp.directory)
  }

  /** A report printing the label, the JSON field at the path and the YEAR parameter, saved as the file. */
  private def report(file: File, label: String, path: String): Unit = {
    // In the s-interpolator, $$ gives the literal $ of Jasper's $F and $P, while $path and $label
    // are filled in. A null YEAR adds nothing after the value.
    val jrxml = s"""<jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="edition" pageWidth="595"
      pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
      <parameter name="YEAR" class="java.lang.Integer"/>
      <field name="value" class="java.lang.String"><fieldDescription>$path</fieldDescription></field>
      <detail><band height="20"><textField><reportElement x="0" y="0" width="500" height="20"/>
      <textFieldExpression><![CDATA["$label " + $$F{value} + ($$P{YEAR} == null ? "" : " " + $$P{YEAR})]]></textFieldExpression>
      </textField></band></detail></jasperReport>"""
    file.getParentFile.mkdirs()
    // Compiles the XML from memory and saves the compiled report to the given path.
    JRSaver.saveObject(JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes)), file.getPath)
  }

  /** The zip of a model: main.jasper at its root. */
  private def model(folder: String, name: String, label: String, path: String): Unit = {
    // Each call reuses the same temporary main.jasper at the models root, zips it, then deletes
    // it.
    val jasper = new File(models, "main.jasper")
    report(jasper, label, path)
    new File(models, folder).mkdirs()
    val zip = new ZipOutputStream(new FileOutputStream(new File(models, folder + "/" + name + ".zip")))
    zip.putNextEntry(new ZipEntry("main.jasper"))
    zip.write(Files.readAllBytes(jasper.toPath))
    zip.close()
    jasper.delete()
  }

  /** The text shown by the PDF's page, as Tj operators. */
  private def text(pdf: Array[Byte]): String = {
    // The first stream…endstream block, read as ISO-8859-1 so each byte maps to one char and back
    // unchanged. It is then inflated as zlib data.
    val page = "(?s)stream\r?\n(.*?)endstream".r.findFirstMatchIn(new String(pdf, "ISO-8859-1")).get.group(1).getBytes("ISO-8859-1")
    new String(new InflaterInputStream(new ByteArrayInputStream(page)).readAllBytes(), "ISO-8859-1")
  }

  /**
   * sys.env throws NoSuchElementException when the variable is unset.
   */
  private def file(variable: String, name: String) = Files.readAllBytes(new File(sys.env(variable), name).toPath)

  @Test def jsonHandlersAnswerTheEditionJson(): Unit = {
    // Each JSON handler must answer the first element of the matching edition's result,
    // serialized.
    assertEquals(Json.toJson(TestApp.instance[EmptyDeclarationEdition].getEmptyDeclaration(9705)._1),
      Json.parse(controller.getEmptyDeclarationEditionJson(Json.obj("id" -> 9705), Map(), "", "")))
    assertEquals(Json.toJson(TestApp.instance[SyntheseEdition].getSynthese(9705)._1),
      Json.parse(controller.getFullDeclarationEditionJson(Json.obj("id" -> 9705), Map(), "", "")))
    // A missing id answers 400.
    assertEquals(Json.obj("error" -> 400), Json.parse(controller.getFullDeclarationEditionJson(Json.obj(), Map(), "", "")))
  }

  @Test def declarationAndSynthesePdfsFillTheModelOfTheirFolder(): Unit = {
    model("AGRI/DECLARATIONS", "declaration", "Declaration", "nameContributor")
    model("AGRI/SYNTHESES", "synthese", "Synthese", "internalIdContributor")
    // Without a model name, the survey's setting names it.
    update("INSERT INTO agri_enquetes_parametres VALUES (9701, 'agriDeclaration', 'declaration')")
    // No modelName here, so the survey setting inserted above picks declaration.zip.
    val empty = Json.parse(controller.getEmptyDeclarationEdition(Json.obj("id" -> 9705), Map(), "", ""))
    // The target is the exploitation's codification and the year under EDITION.
    assertEquals("EDITION/EX9701_2024.pdf", (empty \ "targetPath").as[String])
    assertEquals("EARL du Moulin", (empty \ "edition" \ "nameContributor").as[String])
    assertTrue(text(file("EDITION_DIRECTORY", "EX9701_2024.pdf")).contains("(Declaration EARL du Moulin 2024)Tj"))

    // Here the modelName is given with its .zip suffix.
    val synthese = Json.parse(controller.getSyntheseEdition(Json.obj("id" -> 9705, "modelName" -> "synthese.zip"), Map(), "", ""))
    assertEquals("EDITION/EX9701_synthese_2024.pdf", (synthese \ "targetPath").as[String])
    assertTrue(text(file("EDITION_DIRECTORY", "EX9701_synthese_2024.pdf")).contains("(Synthese EX9701 2024)Tj"))
    // The extracted models are removed.
    assertEquals(Seq(), tmp.list().toSeq)
  }

  @Test def notificationPdfOfTheExploitationsYear(): Unit = {
    model("AGRI/NOTIFICATIONS", "notification", "Notification", "letter.nameUser")
    update("INSERT INTO agri_enquetes_parametres VALUES (9701, 'agriNotification', 'notification')")
    val answer = Json.parse(controller.getNotificationEdition(Json.obj("idExploitation" -> 9701, "year" -> 2024), Map(), "", ""))
    assertEquals("EDITION/EX9701_notification_2024.pdf", (answer \ "targetPath").as[String])
    assertEquals("EX9701", (answer \ "json" \ "letter" \ "codification").as[String])
    assertTrue(text(file("EDITION_DIRECTORY", "EX9701_notification_2024.pdf")).contains("(Notification EARL du Moulin 2024)Tj"))
  }

  @Test def installationEditionFillsTheVisitReport(): Unit = {
    EditionRows.installation()
    report(new File(models, "installations/mainVisiteForage.jasper"), "Visite", "installationNumber")
    // Returns the edition and the PDF name, which is built from both ids.
    val (edition, name) = controller.createInstallationEdition(9101, 9101, "admin")
    assertEquals(("visite_9101_9101.pdf", Some("F-9101")), (name, edition.installationNumber))
    assertTrue(text(file("UPLOAD_DIRECTORY", name)).contains("(Visite F-9101)Tj"))
  }

  /** Runs the job on a new export_tmp row: its answer, the PDFs of the zip (then removed) and the row's progress. */
  private def job(exportType: String, params: JsValue, jobExecutionId: Long = 9780): (String, Seq[String], String) = {
    // The params JSON is written into the SQL literal as its text.
    update(s"INSERT INTO export_tmp (login, typeexport, parametres) VALUES ('edition9', '$exportType', '$params')")
    // The highest id for this login is the row just inserted.
    val id = query("SELECT max(id) FROM export_tmp WHERE login = 'edition9'").head.toInt
    val exportTmp = TestApp.instance[ExportTmpDao].getAll.find(_.id == id).get
    val answer = controller.exportZipEditionsJob(exportTmp, jobExecutionId, exportType)
    val zip = new File(tmp, answer)
    // No zip exists when the answer is an error JSON, so the PDF list is then empty.
    val pdfs = if (zip.exists) {
      val z = new ZipFile(zip)
      // Folder prefixes are stripped from the entry names. The zip is deleted so that later runs
      // and checks find tmp empty.
      try z.entries.asScala.map(_.getName.split("/").last).filter(_.endsWith(".pdf")).toSeq.sorted finally { z.close(); zip.delete() }
    } else Seq()
    (answer, pdfs, query(s"SELECT progression FROM export_tmp WHERE id = ${exportTmp.id}").head)
  }

  @Test def zipJobMakesOnePdfPerDeclaration(): Unit = {
    // A second declaration for exploitation 9702, so the job has two PDFs to make.
    update("INSERT INTO agri_declarations (id, codeexploitation, enqueteid, statut) VALUES (9706, 9702, 9701, 9701)")
    update("UPDATE agri_exploitations SET codegestionnaire = 9702 WHERE codeexploitation = 9702")
    // The execution row that the job with the default id 9780 reads.
    update("INSERT INTO jobs_execution (id, job_id) VALUES (9780, 9780)")
    model("AGRI/DECLARATIONS", "declaration", "Declaration", "nameContributor")
    model("AGRI/SYNTHESES", "synthese", "Synthese", "internalIdContributor")
    model("AGRI/NOTIFICATIONS", "notification", "Notification", "letter.nameUser")
    def params(model: String, ids: Int*) = Json.obj("idsDeclarations" -> ids, "modelName" -> model)

    val (answer, pdfs, progress) = job("exportEmpty", params("declaration", 9705, 9706))
    // The name ends with the jobExecutionId.
    assertTrue(answer.matches("export_editions_multiple_\\d\\d_\\d\\d_\\d{4}_\\d\\d:\\d\\d_9780\\.zip"))
    // Progress is stored as text, "100.0" after both declarations.
    assertEquals((Seq("EX9701_2024.pdf", "EX9702_2024.pdf"), "100.0"), (pdfs, progress))
    assertEquals(Seq("EX9701_synthese_2024.pdf"), job("synthesis", params("synthese", 9705))._2)
    assertEquals(Seq("EX9701_notification_2024.pdf"), job("notification", params("notification", 9705))._2)
    // An unknown type is only logged: the zip is empty.
    val (_, none, done) = job("other", params("declaration", 9705, 9706))
    assertEquals((Seq(), "100.0"), (none, done))
    // Without modelName, the job answers the error JSON instead of a zip name.
    assertEquals(Json.obj("error" -> 400).toString, job("exportEmpty", Json.obj("idsDeclarations" -> Seq(9705)))._1)
  }

  @Test def zipJobStopsOnAnAbortedExecutionOrAFailedDeclaration(): Unit = {
    model("AGRI/DECLARATIONS", "declaration", "Declaration", "nameContributor")
    val params = Json.obj("idsDeclarations" -> Seq(9705, 9799), "modelName" -> "declaration")
    // Execution 9781 carries codestatut 7, which the job reads before the first declaration.
    update("INSERT INTO jobs_execution (id, job_id, codestatut) VALUES (9781, 9780, 7)")
    // Stopped before the first declaration: its folder is left empty.
    assertTrue(Try(job("exportEmpty", params, 9781)).isFailure)
    assertEquals(Seq(), tmp.listFiles().toSeq.flatMap(_.list()))
    // Declaration 9799 does not exist: the job throws, keeping the progress of 9705, and removes its folder.
    assertTrue(Try(job("exportEmpty", params)).isFailure)
    // The stopped run never set any progress. The failed run reached 1 of 2 declarations, hence
    // 50.0.
    assertEquals(Seq("null", "50.0"), query("SELECT progression FROM export_tmp WHERE login = 'edition9' ORDER BY id"))
    // Only the empty folder of the stopped run 9781 remains, since the failed run removed its own.
    assertEquals(Seq("_9781"), tmp.list().toSeq.filter(_.startsWith("export_editions")).map(_.takeRight(5)))
  }
}
