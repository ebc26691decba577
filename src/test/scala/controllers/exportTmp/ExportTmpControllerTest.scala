package controllers.exportTmp

import java.io.File
import java.util.concurrent.TimeUnit

import fr.aquasys.rabbitmq.api.constant.ExportRouting.EXPORT_TMP_JOB
import fr.aquasys.rabbitmq.api.Producer
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.{JobCompletions, TestApp}

class ExportTmpControllerTest {
  private val completed = JobCompletions()

  private val stationsList = Json.obj("exportStations" -> Json.arr(Json.obj("id" -> 9801, "stationType" -> "piezometry")),
    "fileName" -> "list_9801", "fileType" -> "csv").toString

  @Before def clean(): Unit = {
    TestApp.update("DELETE FROM export_tmp WHERE id BETWEEN 9800 AND 9899")
    TestApp.update("DELETE FROM piezometres WHERE codepiezometre = 9801")
    TestApp.update("INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES (9801, '09801X0001', 'Forage 9801')")
    TestApp.directory("EXPORT_DIRECTORY")
  }

  private def run(routingKey: String, jobExecutionId: Long): Unit = {
    object Sender extends Producer
    Sender.sendTopic(routingKey, Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "admin").toString)
    assertEquals(Some(jobExecutionId), Iterator.continually(Option(completed.poll(60, TimeUnit.SECONDS)).map(_.longValue))
      .dropWhile(_.exists(_ != jobExecutionId)).next())
  }

  private def row(id: Int): String = TestApp.query(
    s"SELECT concat_ws('|', statut, chemin, progression, idjob) FROM export_tmp WHERE id = $id").headOption.getOrElse("deleted")

  @Test def runsTheScheduledExportsThenEveryWaitingOneAndCleansTheOldOnes(): Unit = {
    TestApp.instance[ExportTmpController]
    val old = new File(sys.env("EXPORT_DIRECTORY"), "tmp/old_9804.csv")
    old.getParentFile.mkdirs()
    old.createNewFile()
    TestApp.update(s"""INSERT INTO export_tmp (id, typeexport, parametres, statut, chemin, datecreation, idjob) VALUES
      (9801, 'stationsList', '$stationsList', 1, NULL, now(), NULL), (9802, 'unknownType', '{}', 1, NULL, now(), NULL),
      (9803, 'stationsModels', '{}', 1, NULL, now(), NULL), (9804, 'stationsList', '{}', 3, 'old_9804.csv', now() - interval '8 days', NULL),
      (9805, 'stationsList', '{}', 3, 'kept_9805.csv', now() - interval '8 days', 1234),
      (9806, 'stationsList', '${stationsList.replace("list_9801", "list_9806")}', 1, NULL, now(), 9806)""")

    // another key of the topic takes the exports scheduled on a job only
    run("export.tmp.scheduled", 9800)
    assertEquals(Seq("3|list_9806.csv|100|9806", "1", "1", "1", "deleted", "3|kept_9805.csv|1234"),
      Seq(9806, 9801, 9802, 9803, 9804, 9805).map(row))
    assertFalse(old.exists())

    // EXPORT_TMP_JOB takes every waiting export: a failure or an unknown type marks that export only
    run(EXPORT_TMP_JOB, 9807)
    assertEquals(Seq("3|list_9801.csv|100", "4", "4", "3|list_9806.csv|100|9806"), Seq(9801, 9802, 9803, 9806).map(row))
    assertTrue(new File(sys.env("EXPORT_DIRECTORY"), "tmp/list_9801.csv").exists())
  }
}
