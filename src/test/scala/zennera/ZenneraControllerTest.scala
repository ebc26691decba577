/*
 * Runs the Zennera export job through the broker. It checks the per-siret JSON file of samples and
 * analyses written under EXPORT_DIRECTORY/zennera, and the rows added to
 * `ades_historique_qualite`. Before each test, that directory is emptied and stations 9300–9399
 * are reset. The data holds producer 9301, stations 9301–9303, network 9300 linking 9301 and 9302,
 * campaign 9300 on the same two, and one operation per station with samples and analyses. `run`
 * instantiates the controller, sends the job and waits for its completion, then lists the files.
 * `samples` and `journal` read the results back.
 */
package zennera

import java.io.File

import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender

import fr.aquasys.rabbitmq.api.constant.ExportRouting.EXPORT_ZENNERA_JOB
import org.junit.Assert._
import org.junit.{Before, Test}
import org.slf4j.LoggerFactory
import play.api.libs.json.{JsObject, JsValue, Json}
import testutil.{JobCompletions, TestApp}
import testutil.TestApp.{query, update}
import zennera.controller.ZenneraController

import scala.io.Source
import scala.jdk.CollectionConverters._

class ZenneraControllerTest {
  private val jobs = new JobCompletions
  /**
   * The directory may not exist yet. `listFiles` then gives null, which is why its results are
   * wrapped in Option.
   */
  private val directory = new File(sys.env("EXPORT_DIRECTORY"), "zennera")

  @Before def rows(): Unit = {
    Option(directory.listFiles()).foreach(_.foreach(_.delete()))
    update("DELETE FROM ades_historique_qualite WHERE codebss LIKE '093__X0001'")
    Seq("intervenants WHERE codeintervenant", "qualitometres WHERE codequalitometre", "lien_qualito_reseaux WHERE codequalitometre",
      "qualitometres_points_operations WHERE codequalitometre", "prelevements WHERE codequalitometre",
      "chroniques_analyses WHERE codequalitometre", "campagnes_sites WHERE codesite")
      .foreach(t => update(s"DELETE FROM $t BETWEEN 9300 AND 9399"))
    update("INSERT INTO intervenants (codeintervenant, nom, siret, codesandre) VALUES (9301, 'Producer 9301', '93010000000001', '9301')")
    update("INSERT INTO qualitometres (codequalitometre, codebss) VALUES (9301, '09301X0001'), (9302, '09302X0001'), (9303, '09303X0001')")
    update("INSERT INTO lien_qualito_reseaux (codequalitometre, codereseau) VALUES (9301, 9300), (9302, 9300)")
    update("INSERT INTO campagnes_sites (codecampagne, codesite, typestation) VALUES (9300, 9301, 3), (9300, 9302, 3)")
    // Station 9303's operation has no campaign, and the station is in no network, so the network
    // filter leaves it out.
    update("""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codeproducteur, codecampagne)
      VALUES (9301, 1, '2024-03-01', 9301, 9300), (9302, 1, '2024-03-02', 9301, 9300), (9303, 1, '2024-03-03', 9301, NULL)""")
    // the sample 9304 is before the period
    update("""INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut) VALUES
      (9301, 9301, 1, '2024-03-01'), (9301, 9304, 1, '2023-03-01'), (9302, 9302, 1, '2024-03-02'), (9303, 9303, 1, '2024-03-03')""")
    // Analysis 9304 belongs to sample 9304, dated 2023, which lies before every period used here.
    update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, codeoperation, codeparametre, resultat,
      datecreation) VALUES (9301, 9301, 9301, 1, '1340', 12.5, '2024-05-10'), (9301, 9301, 9302, 1, '1301', 3.2, '2024-05-11'),
      (9301, 9304, 9304, 1, '1340', 1, '2024-05-11'), (9302, 9302, 9303, 1, '1340', 8, '2024-05-12'), (9303, 9303, 9305, 1, '1340', 2, '2024-05-12')""")
  }

  private def run(jobExecutionId: Long, parameters: JsValue): Seq[File] = {
    TestApp.instance[ZenneraController]
    jobs.run(EXPORT_ZENNERA_JOB, Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "admin", "parameters" -> parameters))
    Option(directory.listFiles()).toSeq.flatten
  }

  private def journal: Seq[String] =
    // `concat_ws` joins BSS code, date, login and jobExecutionId with '|', so each row compares as
    // one string. Ordering by BSS code keeps the comparison stable.
    query("SELECT concat_ws('|', codebss, date, login, jobexecutionid) FROM ades_historique_qualite WHERE codebss LIKE '093__X0001' ORDER BY codebss")

  /** The stations' samples of the period and campaigns, each with its analyses' ids, from the file written for that siret. */
  private def samples(files: Seq[File], siret: String): Seq[(String, Seq[(Double, Seq[Long])])] = {
    // Throws NoSuchElementException when no file matches the siret, an underscore and fourteen
    // digits. So `Nil` from this method means a file was found but it was empty.
    val file = files.find(_.getName.matches(siret + "_\\d{14}\\.json")).get
    Json.parse(Source.fromFile(file).mkString).as[JsObject].fields.toSeq.map { case (code, s) =>
      // The file is an object keyed by BSS code. Each value is a list of samples, reduced here to
      // the sample number (read as Double) and its analysis ids.
      code -> s.as[Seq[JsValue]].map(p => ((p \ "numprelevement").as[Double], (p \ "analyses").as[Seq[JsValue]].map(a => (a \ "id").as[Long])))
    }
  }

  @Test def writesTheSamplesOfTheSelectedStationsWithTheirAnalysesAndJournalsThemWithTheUpdateDate(): Unit = {
    // Sample 9304 is missing, since it is out of the period, and station 9303 is missing as well.
    val expected = Seq("09301X0001" -> Seq(9301.0 -> Seq(9301L, 9302L)), "09302X0001" -> Seq(9302.0 -> Seq(9303L)))
    val period = Json.obj("startDate" -> "2024-01-01T00:00:00", "endDate" -> "2024-12-31T00:00:00")

    // the stations of the network, the FILTERS mode being the default
    val filters = run(9301, period ++ Json.obj("siret" -> "93000000009301", "network" -> 9300, "producer" -> 9301, "campaignIds" -> Seq(9300)))
    assertEquals(expected, samples(filters, "93000000009301"))
    assertEquals(Nil, journal)

    // the given stations, journaled from the earliest date of their analyses changed since that day
    val stations = run(9302, period ++ Json.obj("siret" -> "93000000009302", "selectStationsMode" -> "STATIONS", "stations" -> Seq(9301, 9302),
      "updateDateModeDate" -> "2024-05-11T10:00:00"))
    assertEquals(expected, samples(stations, "93000000009302"))
    assertEquals(Seq("09301X0001|2024-03-01 00:00:00|admin|9302", "09302X0001|2024-03-02 00:00:00|admin|9302"), journal)

    // a network without stations: an empty file and nothing to journal, with no error
    val jobLog = new ListAppender[ILoggingEvent]
    jobLog.start()
    LoggerFactory.getLogger("job").asInstanceOf[Logger].addAppender(jobLog)
    val none = run(9305, period ++ Json.obj("siret" -> "93000000009305", "network" -> 9399, "updateDateModeDate" -> "2024-05-11T10:00:00"))
    // Network 9399 has no stations, yet a file is still found, with an empty object.
    assertEquals(Nil, samples(none, "93000000009305"))
    assertEquals(Nil, jobLog.list.asScala.filter(_.getLevel == Level.ERROR).map(_.getFormattedMessage))
  }

  @Test def writesNothingForAFilterThatFailsToReadOrASiretOutOfTheDirectory(): Unit = {
    // With no siret, the filter cannot be read, so no file is written.
    assertEquals(Nil, run(9303, Json.obj("stations" -> Seq(9301), "updateDateModeDate" -> "2024-05-01T00:00:00")))
    // A siret of "../9304" would resolve from the zennera directory to EXPORT_DIRECTORY itself.
    // That is why EXPORT_DIRECTORY is then searched for a file whose name starts with "9304_".
    assertEquals(Nil, run(9304, Json.obj("siret" -> "../9304", "network" -> 9300, "updateDateModeDate" -> "2024-05-01T00:00:00")))
    assertFalse(new File(sys.env("EXPORT_DIRECTORY")).list().exists(_.startsWith("9304_")))
    assertEquals(Nil, journal)
  }
}
