/*
 * Tests that exportPlanning turns a campaign's database rows into a planning XML file written to
 * disk. The @Before method deletes and then reinserts the rows of campaigns 9501 and 9502, their
 * stations, contributors and parameters, so every test starts from the same data. planning() calls
 * the controller, checks that the answer's targetPath is the file name inside the expected
 * directory, and loads that file. The tests then read the scenario, contributors, stations,
 * parameter groups and samples, and the error codes returned for bad input.
 */
package alnebex

import java.io.File

import alnebex.controller.ExportALNEBEXController
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.TestApp
import testutil.TestApp.update

import scala.xml.{Elem, XML}

class ExportALNEBEXControllerTest {
  private val controller = TestApp.instance[ExportALNEBEXController]

  /**
   * Campaign 9501 from contributor 9501 to contributor 9502 over the five days from 4 to 8 March.
   * The codification 1 is asked for station 9501 only.
   */
  private val params = Json.obj("campaignId" -> 9501, "requestName" -> "PLAN", "sender" -> 9501, "receiver" -> 9502,
    "startDate" -> "2024-03-04T00:00:00", "endDate" -> "2024-03-08T00:00:00", "codifications" -> Json.arr(Json.obj("stationId" -> 9501, "codification" -> 1)))
  /**
   * The group code the tests expect: the request name plus the start date in milliseconds, taken
   * in the JVM's default time zone.
   */
  private val group = "PLAN_" + new DateTime(2024, 3, 4, 0, 0).getMillis

  /**
   * Deleting before inserting lets the tests run again without duplicate keys. Only the 95xx codes
   * and the S95/F95/U95 references are touched.
   */
  @Before def rows(): Unit = {
    Seq("campagnes", "campagnes_alnebex", "campagnes_sites", "campagnes_parametres", "campagnes_parametres_alnebex")
      .foreach(t => update(s"DELETE FROM $t WHERE codecampagne BETWEEN 9501 AND 9502"))
    update("DELETE FROM intervenants WHERE codeintervenant BETWEEN 9501 AND 9502")
    update("DELETE FROM qualitometres WHERE codequalitometre BETWEEN 9501 AND 9502")
    update("DELETE FROM analyses_parametres WHERE code IN ('9501', '9502', '9503')")
    Seq("analyses_supports WHERE code = 'S95'", "analyses_fractions WHERE code = 'F95'", "analyses_unites WHERE code = 'U95'")
      .foreach(t => update(s"DELETE FROM $t"))

    // Campaign 9502 has no application dates.
    update("INSERT INTO campagnes (codecampagne, datedebutapplication, datefinapplication) VALUES (9501, '01/01/2024', '31/12/2024'), (9502, null, null)")
    update("INSERT INTO campagnes_alnebex VALUES (9501, '3'), (9502, '1')")
    update("INSERT INTO campagnes_sites (codecampagne, codesite) VALUES (9501, 9501), (9501, 9502), (9502, 9502)")
    // Station 9502 has only its BSS code and a localisation, which the first test expects as its
    // label and its blank coordinates.
    update("""INSERT INTO qualitometres (codequalitometre, codebss, nom, designation, x, y, typeprojection, localisation) VALUES
      (9501, '09501X0001', 'Puits du Moulin', 'P1', 630000, 6360000, 26, null), (9502, '09501X0002', null, null, null, null, null, 'La Source')""")
    update("""INSERT INTO intervenants (codeintervenant, nom, siret, codesandre) VALUES
      (9501, 'Conseil départemental', '95010000000001', '95'), (9502, 'Laboratoire des Eaux', null, 'LAB9502')""")
    update("INSERT INTO campagnes_parametres VALUES (9501, '9501'), (9501, '9502'), (9501, '9503'), (9502, '9501')")
    // Parameter 9503 has no row here, so it belongs to no support and is left out. The 9502 row
    // carries '1' and no fraction or unit, which the first test expects as InsituAna 1 with an
    // empty fraction and unit.
    update("INSERT INTO campagnes_parametres_alnebex VALUES (9501, '9501', 'S95', null, 'F95', 'U95'), (9501, '9502', 'S95', '1', null, null), (9502, '9501', 'S95', null, 'F95', 'U95')")
    update("INSERT INTO analyses_parametres VALUES ('9501', 'Nitrates'), ('9502', 'Température de l''eau'), ('9503', 'Sans support')")
    update("INSERT INTO analyses_supports VALUES ('S95', 'Eau')")
    update("INSERT INTO analyses_fractions VALUES ('F95', 'Eau brute')")
    update("INSERT INTO analyses_unites VALUES ('U95', 'milligramme par litre', 'mg/L')")
  }

  /** The answer's file, checked against the answer's name, parsed. */
  private def planning(message: JsObject, directory: File): (String, Elem) = {
    // The empty Map and strings fill the handler's other arguments. The answer is a JSON string.
    val answer = Json.parse(controller.exportPlanning(message, Map(), "", ""))
    val fileName = (answer \ "fileName").as[String]
    // This is how each test checks which directory the file was written to.
    assertEquals(new File(directory, fileName).getPath, (answer \ "targetPath").as[String])
    (fileName.stripSuffix(".xml"), XML.loadFile((answer \ "targetPath").as[String]))
  }

  /**
   * Gives the contributor's code text and its schemeAgencyID attribute, for the Emetteur,
   * Destinataire, Commanditaire and Prestataire nodes.
   */
  private def code(node: scala.xml.NodeSeq) = ((node \ "CdIntervenant").text, node \ "CdIntervenant" \@ "schemeAgencyID")

  @Test def writesTheCampaignPlanningIntoTheExportDirectory(): Unit = {
    // Without exportPath, the file goes to EXPORT_DIRECTORY/alnebex.
    val (name, xml) = planning(params, new File(TestApp.directory("EXPORT_DIRECTORY"), "alnebex"))
    // The request name, the campaign id and a 14-digit timestamp.
    assertTrue(name, name.matches("PLAN_9501_\\d{14}"))
    assertEquals(Seq("COM_LABO", name), Seq("CodeScenario", "ReferenceFichierEnvoi").map(xml \ "Scenario" \ _).map(_.text))
    // Sender 9501 has a SIRET, so it is coded by SIRET. Receiver 9502 has none and is coded by its
    // SANDRE code.
    assertEquals(("95010000000001", "SIRET"), code(xml \ "Scenario" \ "Emetteur"))
    assertEquals(("LAB9502", "SANDRE"), code(xml \ "Scenario" \ "Destinataire"))
    assertEquals(Seq("Conseil départemental", "Laboratoire des Eaux"), (xml \ "Intervenant" \ "NomIntervenant").map(_.text))
    // the codification asked for applies to its station only; a station without name is labelled by its place
    assertEquals(Seq(("09501X0001/P1", "1", "Puits du Moulin", "630000.0", "26"), ("09501X0002", "0", "La Source", "", "")),
      (xml \ "StationPrelevement").map(s => ((s \ "CdStationPrelevement").text, s \ "CdStationPrelevement" \@ "schemeAgencyID",
        (s \ "LbStationPrelevement").text, (s \ "CoordXStationPrelevement").text, (s \ "ProjectStationPrelevement").text)).sortBy(_._1))
    // one group of the parameters for the support; the parameter without support is left out
    assertEquals(Seq(group + "_S95"), (xml \ "GroupeParametres" \ "CdGroupeParametres").map(_.text))
    // Nitrates keeps fraction F95 and unit mg/L with InsituAna 0, following its
    // campagnes_parametres_alnebex row.
    assertEquals(Seq(("9501", "Nitrates", "0", "F95", "mg/L"), ("9502", "Température de l'eau", "1", "", "")),
      (xml \ "GroupeParametres" \ "Analyse").map(a => ((a \ "Parametre" \ "CdParametre").text, (a \ "Parametre" \ "NomParametre").text,
        (a \ "InsituAna").text, (a \ "FractionAnalysee" \ "CdFractionAnalysee").text, (a \ "UniteReference" \ "SymUniteReference").text)))
    val request = xml \ "Demande"
    // TypeDemande is the '3' of campaign 9501 in campagnes_alnebex.
    assertEquals(Seq(name, "3"), Seq("CdDemandeCommanditaire", "TypeDemande").map(request \ _).map(_.text))
    assertEquals(("95010000000001", "SIRET"), code(request \ "Commanditaire"))
    assertEquals(("LAB9502", "SANDRE"), code(request \ "Prestataire"))
    // one sample per station and support, over the five days of the period
    assertEquals(Seq(("09501X0001/P1_2024-03-04_" + group + "_0", "2024-03-04", "5", "S95", group + "_S95"),
      ("09501X0002_2024-03-04_" + group + "_0", "2024-03-04", "5", "S95", group + "_S95")),
      (request \ "Prelevement").map(p => ((p \ "CdPrelevement").text, (p \ "DatePrel").text, (p \ "DelaiPrel").text,
        (p \ "Support" \ "CdSupport").text, (p \ "Echantillon" \ "GroupeParametres" \ "CdGroupeParametres").text)).sortBy(_._1))
    // Each sample code is scoped by the sender's SIRET.
    assertEquals(Seq("95010000000001", "95010000000001"), (request \ "Prelevement" \ "CdPrelevement").map(_ \@ "schemeAgencyID"))
  }

  @Test def writesIntoTheExportPathWhatTheCampaignsRequestTypeAsks(): Unit = {
    val directory = new File(TestApp.directory("EXPORT_DIRECTORY"), "plans/2024")
    // `++` replaces campaignId and codifications and adds exportPath. Only station 9502 belongs to
    // campaign 9502, and with no codification its code has no designation suffix.
    val (_, xml) = planning(params ++ Json.obj("campaignId" -> 9502, "exportPath" -> directory.getPath, "codifications" -> Json.arr()), directory)
    // request type 1: samples only, without the parameter groups
    assertEquals("1", (xml \ "Demande" \ "TypeDemande").text)
    assertTrue((xml \ "GroupeParametres").isEmpty)
    assertEquals(Seq("09501X0002_2024-03-04_" + group + "_0"), (xml \ "Demande" \ "Prelevement" \ "CdPrelevement").map(_.text))
  }

  @Test def answersErrorsOnBadInput(): Unit = {
    val export = TestApp.directory("EXPORT_DIRECTORY")
    // Reads the "error" field that the handler answers instead of a file.
    def error(message: JsObject) = Json.parse(controller.exportPlanning(message, Map(), "", "")) \ "error"
    // A missing date gives 400. An unknown campaign or receiver (9599) gives 404.
    assertEquals(400, error(params - "startDate").as[Int])
    assertEquals(404, error(params ++ Json.obj("campaignId" -> 9599)).as[Int])
    assertEquals(404, error(params ++ Json.obj("receiver" -> 9599)).as[Int])
    // a request name that leads out of the directory
    assertEquals(400, error(params ++ Json.obj("requestName" -> "../../plan")).as[Int])
    // "../../plan" from EXPORT_DIRECTORY/alnebex would land in the export directory's parent, so
    // no file there may start with "plan".
    assertTrue(export.getParentFile.listFiles().forall(!_.getName.startsWith("plan")))
  }
}
