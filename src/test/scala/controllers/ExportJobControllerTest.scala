/*
 * Runs the OASIS export job through its routing key and checks the XML written into the oasis
 * folder of the export directory. Each test reloads the shared agri edition rows, then adds the
 * exploitations, the sender and recipient intervenants, the declared indexes and the counter dates
 * that it reads back. A job with one exploitationId writes a single file named after fileName.
 * With exploitationIds it zips one file for each exploitation that has a declaration in the
 * survey. Input that fails to read, an exploitation without a declaration, or a file name leading
 * out of the folder writes nothing.
 */
package controllers

import java.io.File

import controllers.fileExport.EditionRows
import fr.aquasys.rabbitmq.api.constant.ExportRouting.EXPORT_OASIS_JOB
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.{JobCompletions, TestApp}
import testutil.TestApp.update

import scala.sys.process._
import scala.xml.XML

/**
 * The OASIS export on the agri editions' rows: exploitation 9701 (EX9701) and its declaration 9705 in survey 9701, whose
 * counter C1 gets two declared indexes; exploitation 8201 (EX8201) declares in survey 9701 too, 8202 does not.
 */
class ExportJobControllerTest {
  private val jobs = new JobCompletions
  /**
   * The sender 8201 and the recipient 8202 appear in the Scenario header by their sirets,
   * 98765432100011 and 11122233300044.
   */
  private val input = Json.obj("surveyId" -> 9701, "senderCode" -> "8201", "recipientCode" -> "8202", "user" -> "admin")
  private val directory = new File(sys.env("EXPORT_DIRECTORY"), "oasis")

  @Before def rows(): Unit = {
    // The 8200 range is cleared before the inserts so that the fixed keys below do not collide
    // with rows left by an earlier run.
    update("DELETE FROM intervenants WHERE codeintervenant BETWEEN 8200 AND 8299")
    update("DELETE FROM agri_exploitations WHERE codeexploitation BETWEEN 8200 AND 8299")
    update("DELETE FROM agri_declarations WHERE id BETWEEN 8200 AND 8299")
    EditionRows.agri()
    update("""INSERT INTO intervenants (codeintervenant, nom, siret, codesandre) VALUES (8201, 'OUGC Aveyron', '98765432100011', '8201'),
      (8202, 'Agence de l''eau', '11122233300044', null)""")
    update("INSERT INTO agri_exploitations (codeexploitation, codification, codegestionnaire) VALUES (8201, 'EX8201', 9701), (8202, 'EX8202', 9701)")
    update("INSERT INTO agri_declarations (id, codeexploitation, enqueteid, statut) VALUES (8201, 8201, 9701, 9701)")
    // Two declared indexes for counter 9752; the XML writes the value 2600.4 as 2600.
    update("INSERT INTO agri_declarations_chroniques_maj VALUES (9701, 9701, 9752, '2024-03-01', null, 2000, 2), (9701, 9701, 9752, '2024-09-01', null, 2600.4, 2)")
    // These dates and the 0.05 coefficient become DateInstDispComptage, DateVerif and
    // CoeffConversion, with the coefficient written with a decimal comma as 0,05.
    update("UPDATE mat_comptages SET coefflecture = 0.05, datepose = '2020-03-01', daterevision = '2023-02-15' WHERE codeinstallation = 9752")
    TestApp.directory("EXPORT_DIRECTORY")
  }

  private def run(jobExecutionId: Long, parameters: JsObject): Unit =
    // Each run carries its own jobExecutionId, the user job and the given parameters under the
    // parameters field.
    jobs.run(EXPORT_OASIS_JOB, Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "job", "parameters" -> parameters))

  @Test def writesTheFileOfOneExploitationAndZipsThoseOfSeveral(): Unit = {
    TestApp.instance[ExportJobController]
    // The declaration adds counter C2, which has no situation yet.
    update("INSERT INTO mat_divers (id, code, codegestionnaire) VALUES (9753, 'C2', 9701)")
    update("""INSERT INTO agri_declarations_mat_maj (enqueteid, codeexploitation, codeinstallationrattachement, idmateriel, idmaterielrattachement,
      mode) VALUES (9701, 9701, 9701, 9753, 9751, 'c')""")
    run(8201, input ++ Json.obj("fileName" -> "oasis_9701", "exploitationId" -> 9701))
    val xml = XML.loadFile(new File(directory, "oasis_9701.xml"))
    assertEquals(Seq("prel_eau_oasis", "oasis_9701", "2024-03-31", "98765432100011", "11122233300044"),
      Seq("CodeScenario", "ReferenceFichier", "DateFinReference").map(t => (xml \ "Scenario" \ t).text) ++
        Seq("Emetteur", "Destinataire").map(t => (xml \ "Scenario" \ t \ "CdIntervenant").text))
    assertEquals(Seq("PT-9701", "SOUT", "Forage du Moulin"), Seq("CdPointPrelevement", "TypePointPrelevement", "NomPointPrelevement")
      .map(t => (xml \ "PointPrelEau" \ t).text))
    // The \\ operator searches for each tag at any depth, and head takes its first match.
    assertEquals(Seq("PT-9701", "8201"), Seq("CdOuvragePrel", "CdIntervenant").map(t => (xml \ "OuvragePrel" \\ t).head.text))
    // the declared indexes of C1, read by the manager EARL du Moulin
    val counter = (xml \ "DispoCptageDon").filter(d => (d \ "DispoCptage" \ "RefDispComptage").text == "C1")
    assertEquals(Seq("2024-03-01:2000", "2024-09-01:2600"), (counter \ "IndexsDispoCptage").map(i => (i \ "DateIndex").text + ":" + (i \ "ValIndex").text))
    assertEquals("12345678900012", (counter \ "Releveur" \ "CdIntervenant").text)
    assertEquals(Seq("2020-03-01", "2023-02-15", "0,05"), Seq("DateInstDispComptage", "DateVerif", "CoeffConversion").map(t => (xml \ "DispoCptage" \ t).head.text))
    // C2, which exists only through the declaration's material row, follows C1 in the list of
    // counters.
    assertEquals(Seq("C1", "C2"), (xml \ "DispoCptage" \ "RefDispComptage").map(_.text))
    assertEquals("EARL du Moulin", (xml \ "Intervenant" \ "NomIntervenant").head.text)

    // 8202 has no declaration in the survey: logged, the others are written; a second run zips only its own files
    def zipped(jobExecutionId: Long, ids: Int*): Seq[String] = {
      run(jobExecutionId, input ++ Json.obj("fileName" -> "oasis_l'all", "exploitationIds" -> ids))
      // The zip is listed with the system unzip command, and only its xml entries are kept and
      // sorted.
      Seq("unzip", "-Z1", new File(directory, "oasis_l'all.zip").getPath).!!.linesIterator.toSeq.filter(_.endsWith(".xml")).sorted
    }
    // The entries sit in a folder named after fileName, and each is named fileName, an underscore
    // and the exploitation's codification.
    assertEquals(Seq("oasis_l'all/oasis_l'all_EX8201.xml", "oasis_l'all/oasis_l'all_EX9701.xml"), zipped(8202, 9701, 8201, 8202))
    assertEquals(Seq("oasis_l'all/oasis_l'all_EX8201.xml"), zipped(8205, 8201))
    assertFalse(new File(directory, "oasis_l'all").exists())
  }

  @Test def writesNothingForAnInputThatFailsToReadOrAnExploitationWithoutDeclaration(): Unit = {
    TestApp.instance[ExportJobController]
    // An exploitationId given as a string cannot be read as a number.
    run(8203, input ++ Json.obj("fileName" -> "oasis_bad", "exploitationId" -> "9701"))
    run(8204, input ++ Json.obj("fileName" -> "oasis_8202", "exploitationId" -> 8202))
    // A fileName that leads out of the oasis folder is refused.
    run(8206, input ++ Json.obj("fileName" -> "../oasis_out", "exploitationIds" -> Json.arr(9701)))
    // Option covers list() returning null when the oasis folder was never created.
    assertEquals(Seq(), Option(directory.list()).toSeq.flatten)
    assertFalse(new File(directory.getParentFile, "oasis_out.zip").exists())
  }
}
