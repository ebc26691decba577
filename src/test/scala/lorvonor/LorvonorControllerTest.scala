/*
 * Runs the Lorvonor export job from end to end, through the message broker and the database, and
 * checks the JSON file it writes. Before each test, the rows of stations 9400–9499 are cleared and
 * reinserted: operations, then samples, then analyses. `run` then gets `LorvonorController` from
 * the injector and sends the job message through `JobCompletions`. That call blocks until the
 * completion message for the same jobExecutionId arrives, so the assertions only read the
 * directory once the job has ended. The written file is decoded back into `AnalysisFull` values.
 */
package lorvonor

import java.nio.file.Files

import fr.aquasys.rabbitmq.api.constant.ExportRouting.EXPORT_LORVONOR_JOB
import lorvonor.controller.LorvonorController
import lorvonor.model.AnalysisFull
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsObject, Json}
import testutil.{JobCompletions, TestApp}
import testutil.TestApp.update

class LorvonorControllerTest {
  /**
   * Built with the test instance, so its queue is already bound before any job message is sent,
   * and no completion can be missed.
   */
  private val jobs = new JobCompletions
  /**
   * JUnit 4 makes a new instance for each test method, so each test gets a fresh empty temporary
   * directory and never sees another test's files.
   */
  private val directory = Files.createTempDirectory("lorvonor").toFile
  /**
   * The period is March 2024 and only producer 9411 is asked for. The two siret numbers make up
   * the expected file name. `idProducteur` is an array, so it may name several producers.
   */
  private val filter = Json.obj("startDate" -> "2024-03-01T00:00:00", "endDate" -> "2024-03-31T23:59:59",
    "exportDirectory" -> directory.getPath, "selectStationsMode" -> "STATIONS", "mode" -> "ALL", "siretNumberEmetteur" -> "94010000000001",
    "siretNumberDestinataire" -> "94020000000002", "idNumberEmetteur" -> 9401, "idNumberDestinataire" -> 9402, "idProducteur" -> Json.arr(9411))

  @Before def rows(): Unit = {
    // The 9400–9499 range keeps these rows apart from the other tests' stations (9300s and 9700s).
    // Deleting analyses, then samples, then operations removes the dependent rows first.
    update("DELETE FROM chroniques_analyses WHERE codequalitometre BETWEEN 9400 AND 9499")
    update("DELETE FROM prelevements WHERE codequalitometre BETWEEN 9400 AND 9499")
    update("DELETE FROM qualitometres_points_operations WHERE codequalitometre BETWEEN 9400 AND 9499")
    // station 9401 (producer 9411): a sample in March and one in June; station 9402 (producer 9412): a sample in March
    update("""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, codeproducteur, qualification, statut)
      VALUES (9401, 9401, 9411, 1, 2), (9401, 9402, 9411, 1, 2), (9402, 9403, 9412, 1, 2)""")
    update("""INSERT INTO prelevements (codequalitometre, numprelevement, codeoperation, datedebut, codesupportprincipal, codefractionprincipal)
      VALUES (9401, 9401, 9401, '2024-03-15 09:00', '3', '23'), (9401, 9402, 9402, '2024-06-15 09:00', '3', '23'),
      (9402, 9403, 9403, '2024-03-20 09:00', '3', '23')""")
    // The second analysis has no date and no lab. It has remark 10, qualification 2 and a
    // quantitation limit of 0.05, so it tests how empty and filled optional fields come out.
    update("""INSERT INTO chroniques_analyses (codequalitometre, numprelevement, numanalyse, dateanalyse, codelabo, resultat, codeparametre,
      codeunite, coderemarque, codequalification, limitequantification) VALUES
      (9401, 9401, 9401, '2024-03-16 10:00', 9421, 12.5, '1340', '162', '1', null, null),
      (9401, 9401, 9402, null, null, 0.02, '1335', '162', '10', '2', 0.05),
      (9401, 9402, 9403, '2024-06-16 10:00', 9421, 30, '1340', '162', '1', null, null),
      (9402, 9403, 9404, '2024-03-21 10:00', 9421, 8, '1340', '162', '1', null, null)""")
  }

  private def run(jobExecutionId: Long, parameters: JsObject): Unit = {
    // The controller is instantiated before the message is sent.
    TestApp.instance[LorvonorController]
    jobs.run(EXPORT_LORVONOR_JOB, Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "admin", "parameters" -> parameters))
  }

  @Test def writesTheAnalysesOfTheProducersStationsOverThePeriod(): Unit = {
    run(9401, filter)
    val files = directory.listFiles().toSeq
    assertEquals(1, files.size)
    // The name is the sender siret, then the receiver siret, then fourteen digits, all joined by
    // underscores.
    assertTrue(files.head.getName, files.head.getName.matches("94010000000001_94020000000002_\\d{14}\\.json"))
    val date = Some(new DateTime(2024, 3, 16, 10, 0))
    // Only station 9401's March analyses are expected. Analysis 9403 is in June, and station 9402
    // belongs to producer 9412. The first analysis has no qualification of its own, yet the test
    // expects "1", the operation's qualification. The second analysis keeps its own "2". Both
    // carry status "2" from the operation.
    assertEquals(Seq(
      AnalysisFull(9401, 9401, 9401, date, date, Some(9411), Some(9421), result = Some(12.5), parameter = Some("1340"), unit = Some("162"),
        remark = Some("1"), qualification = Some("1"), fraction = Some("23"), support = Some("3"), status = Some("2")),
      AnalysisFull(9402, 9401, 9401, producer = Some(9411), result = Some(0.02), parameter = Some("1335"), unit = Some("162"), remark = Some("10"),
        qualification = Some("2"), fraction = Some("23"), support = Some("3"), status = Some("2"), quantitationLimit = Some(0.05))
    ), Json.parse(Files.readAllBytes(files.head.toPath)).as[Seq[AnalysisFull]])
  }

  @Test def writesNothingForAFilterThatFailsToReadOrAFileNameOutOfTheDirectory(): Unit = {
    // Removing "mode" makes the filter unreadable. The job must still publish its completion,
    // since `jobs.run` asserts that the completion arrives.
    run(9402, filter - "mode")
    // Worked example: the name "94010000000001_/../../9403_…" resolves from the export directory
    // to its parent. That is why the parent is then searched for a file whose name starts with
    // "9403_".
    run(9403, filter + ("siretNumberDestinataire" -> Json.toJson("/../../9403")))
    assertEquals(Seq(), directory.listFiles().toSeq)
    assertFalse(directory.getParentFile.list().exists(_.startsWith("9403_")))
  }
}
