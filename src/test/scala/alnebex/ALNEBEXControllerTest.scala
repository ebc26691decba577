/*
 * Runs the ALNEBEX campaign-request and RAI export jobs against rows seeded in the 8100-8199
 * range, then parses the one XML file each job writes and checks its stations, parameters,
 * contributors, samples and analyses. A filter that fails to read, an unknown campaign or an
 * unknown contributor must leave the export directory uncreated.
 */
package alnebex

import java.io.File

import alnebex.controller.ALNEBEXController
import fr.aquasys.rabbitmq.api.constant.ExportRouting.{EXPORT_ALNEBEX_JOB, EXPORT_ALNEBEX_RAI_JOB}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.TestApp.update
import testutil.{JobCompletions, TestApp}

import scala.xml.{Elem, XML}

class ALNEBEXControllerTest {
  /**
   * Sends each job message to the handler of its routing key.
   */
  private val jobs = new JobCompletions

  /**
   * A DEM request for campaign 8101 with sender 8101 and receiver 8102, listing stations 8101 and
   * 8102 but not 8103, parameters 8101 and 8102 but not 8103, and a codification of 1 for station
   * 8101 only.
   */
  private val request = Json.obj("idC" -> 8101, "requestName" -> "DEM", "sender" -> 8101, "receiver" -> 8102,
    "startDate" -> "2024-03-04T00:00:00", "endDate" -> "2024-03-08T00:00:00", "parameters" -> Json.arr("8101", "8102"),
    "stations" -> Json.arr(8101, 8102), "codifications" -> Json.arr(Json.obj("stationId" -> 8101, "codification" -> 1)))
  /**
   * A RAI request over March 2024 for station 8101, with parameters 8111 and 8112 selected and
   * transmitter 8101.
   */
  private val rai = Json.obj("requestName" -> "RAI", "receiver" -> 8102, "transmitter" -> 8101,
    "startDate" -> "2024-03-01T00:00:00", "endDate" -> "2024-03-31T00:00:00", "selectedParameters" -> Json.arr(
      Json.obj("parameterCode" -> "8111"), Json.obj("parameterCode" -> "8112")),
    "listStation" -> Json.arr(Json.obj("id" -> 8101, "code" -> "08101X0001", "name" -> "Puits du Moulin")))

  /**
   * Every delete is bounded by the 8100-8199 codes or the test's own parameter and support codes,
   * so other rows are left as they are.
   */
  @Before def rows(): Unit = {
    Seq("campagnes", "campagnes_alnebex", "campagnes_sites", "campagnes_parametres", "campagnes_parametres_alnebex")
      .foreach(t => update(s"DELETE FROM $t WHERE codecampagne BETWEEN 8100 AND 8199"))
    update("DELETE FROM intervenants WHERE codeintervenant BETWEEN 8100 AND 8199")
    Seq("qualitometres", "prelevements", "chroniques_analyses", "mesures_environnementales")
      .foreach(t => update(s"DELETE FROM $t WHERE codequalitometre BETWEEN 8100 AND 8199"))
    update("DELETE FROM analyses_parametres WHERE code IN ('8101', '8102', '8103')")
    update("DELETE FROM analyses_supports WHERE code IN ('S81', 'S82')")

    update("INSERT INTO campagnes (codecampagne) VALUES (8101)")
    update("INSERT INTO campagnes_alnebex VALUES (8101, '3')")
    // Station 8103 is a site of the campaign but absent from the request, which lets the first
    // test check that only listed stations are written.
    update("INSERT INTO campagnes_sites (codecampagne, codesite) VALUES (8101, 8101), (8101, 8102), (8101, 8103)")
    update("""INSERT INTO qualitometres (codequalitometre, codebss, nom) VALUES (8101, '08101X0001', 'Puits du Moulin'),
      (8102, '08101X0002', 'La Source'), (8103, '08101X0003', 'Forage')""")
    // Contributor 8101 has a siret and no Sandre code; 8102 and 8103 have Sandre codes and no
    // siret.
    update("""INSERT INTO intervenants (codeintervenant, nom, siret, codesandre) VALUES (8101, 'Conseil départemental', '81010000000001', null),
      (8102, 'Laboratoire des Eaux', null, 'LAB8102'), (8103, 'Agence', null, 'AG8103')""")
    update("INSERT INTO campagnes_parametres VALUES (8101, '8101'), (8101, '8102'), (8101, '8103')")
    // Parameters 8101 and 8102 share support S81 and 8103 has S82, so leaving 8103 out of the
    // request leaves one parameter group.
    update("INSERT INTO campagnes_parametres_alnebex VALUES (8101, '8101', 'S81', null, null, null), (8101, '8102', 'S81', null, null, null), (8101, '8103', 'S82', null, null, null)")
    update("INSERT INTO analyses_parametres VALUES ('8101', 'Nitrates'), ('8102', 'Nitrites'), ('8103', 'Cuivre')")
    update("INSERT INTO analyses_supports VALUES ('S81', 'Eau'), ('S82', 'Sédiments')")
    // Builds the controller through the test app before each test.
    TestApp.instance[ALNEBEXController]
  }

  /**
   * Wraps the parameters in a job message carrying the execution id and the user admin.
   */
  private def run(routingKey: String, jobExecutionId: Long, parameters: JsObject): Unit =
    jobs.run(routingKey, Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "admin", "parameters" -> parameters))

  /** The one file written into the directory, parsed, with its name. */
  private def written(directory: File): (String, Elem) = {
    // Fails unless the job wrote exactly one file.
    val files = directory.listFiles().toSeq
    assertEquals(1, files.size)
    (files.head.getName, XML.loadFile(files.head))
  }

  /**
   * Expects the file name to be DEM, 8101 and a 14-digit stamp, only stations 8101 and 8102 with
   * schemeAgencyID 1 and 0 from the codifications, and a single group DEM_S81 holding parameters
   * 8101 and 8102.
   */
  @Test def writesTheCampaignRequestOfTheListedStationsAndParameters(): Unit = {
    val directory = new File(TestApp.directory("EXPORT_DIRECTORY"), "alnebex")
    run(EXPORT_ALNEBEX_JOB, 8101, request)
    val (name, xml) = written(directory)
    assertTrue(name, name.matches("DEM_8101_\\d{14}\\.xml"))
    assertEquals(Seq(("08101X0001", "1"), ("08101X0002", "0")), (xml \ "StationPrelevement" \ "CdStationPrelevement")
      .map(s => (s.text, s \@ "schemeAgencyID")).sorted)
    // the listed parameters, in the group of their support only
    assertEquals(Seq("DEM_S81"), (xml \ "GroupeParametres" \ "CdGroupeParametres").map(_.text))
    assertEquals(Seq("8101", "8102"), (xml \ "GroupeParametres" \ "Analyse" \ "Parametre" \ "CdParametre").map(_.text))
    assertEquals(Seq("S81", "S81"), (xml \ "Demande" \ "Prelevement" \ "Support" \ "CdSupport").map(_.text))
  }

  /**
   * Of the three samples, the April one falls outside the period, and analysis 8113 is not among
   * the selected parameters, so only two samples with one analysis each are expected.
   */
  @Test def writesTheResultsOfTheStationsSamples(): Unit = {
    val directory = new File(TestApp.directory("EXPORT_DIRECTORY"), "rai")
    update("""INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut, codesupportprincipal, codeproducteurprincipal)
      VALUES (8101, 1, 11, '2024-03-04', '3', 8103), (8101, 2, 12, '2024-03-05', '3', 8103), (8101, 3, 13, '2024-04-02', '3', 8103)""")
    update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, codeparametre, codefraction, codeunite,
      resultat, coderemarque, codelabo) VALUES (8101, 1, 1, '8111', '23', '162', 12.5, '1', 8102), (8101, 2, 2, '8112', '23', '162', 0.5, '1', 8102),
      (8101, 2, 3, '8113', '23', '162', 3, '1', 8102), (8101, 3, 4, '8111', '23', '162', 9, '1', 8102)""")
    // The measure shares codeoperation 11 with sample 1, so only the first sample is expected to
    // carry it.
    update("INSERT INTO mesures_environnementales VALUES (8101, 11, 12.3, '2024-03-04', 'Temps clair', 1301, '0', '27')")
    // exportPath points the job at the directory that written reads.
    run(EXPORT_ALNEBEX_RAI_JOB, 8102, rai ++ Json.obj("exportPath" -> directory.getPath))
    val (name, xml) = written(directory)
    assertTrue(name, name.matches("RAI_\\d{14}\\.xml"))
    // Expected contributors: 8101 by its siret, having no Sandre code, 8102 by its Sandre code
    // twice, and 8103 by its own.
    assertEquals(Seq("81010000000001", "LAB8102", "LAB8102", "AG8103"), (xml \ "Intervenant" \ "CdIntervenant").map(_.text))
    // the samples of the period, with their analyses of the selected parameters, and the environmental measure of the first
    val samples = xml \ "Demande" \ "Prelevement"
    assertEquals(Seq("2024-03-04", "2024-03-05"), (samples \ "DatePrel").map(_.text))
    assertEquals(Seq(Seq(("8111", "12.5")), Seq(("8112", "0.5"))), samples.map(s => (s \ "Echantillon" \ "Analyse")
      .map(a => ((a \ "Parametre" \ "CdParametre").text, (a \ "RsAna").text))))
    assertEquals(Seq(Seq(("12.3", "1301", "27")), Seq()), samples.map(s => (s \ "MesureEnvironnementale")
      .map(m => ((m \ "RsParEnv").text, (m \ "Parametre" \ "CdParametre").text, (m \ "UniteReference" \ "CdUniteReference").text))))
    assertEquals(Seq("AG8103", "AG8103"), (samples \ "Preleveur" \ "CdIntervenant").map(_.text))
  }

  /**
   * Without codeproducteurprincipal and codelabo, the analysis result must still be written, with
   * no Preleveur and no Laboratoire element.
   */
  @Test def aSampleWithNoProducerAndAnalysesWithNoLaboratoryIsWrittenWithoutThem(): Unit = {
    val directory = new File(TestApp.directory("EXPORT_DIRECTORY"), "rai")
    update("INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut) VALUES (8101, 1, 11, '2024-03-04')")
    update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, codeparametre, codefraction, codeunite,
      resultat, coderemarque) VALUES (8101, 1, 1, '8111', '23', '162', 12.5, '1')""")
    run(EXPORT_ALNEBEX_RAI_JOB, 8106, rai ++ Json.obj("exportPath" -> directory.getPath))
    val samples = written(directory)._2 \ "Demande" \ "Prelevement"
    assertEquals(Seq("12.5"), (samples \ "Echantillon" \ "Analyse" \ "RsAna").map(_.text))
    assertEquals((0, 0), ((samples \ "Preleveur").size, (samples \ "Echantillon" \ "Laboratoire").size))
  }

  /**
   * Each of the three runs is expected to write nothing: the first lacks requestName, the second
   * names campaign 8199, which is not seeded, and the third names transmitter 8199, which is not
   * seeded either.
   */
  @Test def writesNothingOnABadFilterOrAnUnknownCampaignOrContributor(): Unit = {
    val directory = new File(TestApp.directory("EXPORT_DIRECTORY"), "alnebex")
    run(EXPORT_ALNEBEX_JOB, 8103, request - "requestName")
    run(EXPORT_ALNEBEX_JOB, 8104, request ++ Json.obj("idC" -> 8199))
    run(EXPORT_ALNEBEX_RAI_JOB, 8105, rai ++ Json.obj("transmitter" -> 8199))
    assertFalse(directory.exists())
  }
}
