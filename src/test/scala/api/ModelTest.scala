package api

import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import fr.aquasys.rabbitmq.api.Producer
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import testutil.JobCompletions

class ModelTest {

  class ProbeModel(key: String) extends Model {
    val executed = new LinkedBlockingQueue[JsValue]()
    val handled = new LinkedBlockingQueue[Long]()

    def getRoutingKey(): String = key

    def execute(routingKey: String, message: JsValue): Unit = {
      executed.put(message)
      if ((message \ "fail").asOpt[Boolean].contains(true)) throw new Exception("failed job")
    }

    def handleError(e: Exception, jobExecutionId: Long): Unit = handled.put(jobExecutionId)
  }

  object Sender extends Producer

  private val key = "test.model." + UUID.randomUUID()
  private val model = new ProbeModel(key)
  private val completed = JobCompletions()

  private def completion(): Long = completed.poll(20, TimeUnit.SECONDS)

  @Test def executesThenCompletes(): Unit = {
    Sender.sendTopic(key, Json.obj("jobExecutionId" -> 11, "user" -> "admin").toString)
    assertEquals(11L, completion())
    assertEquals(11L, (model.executed.poll() \ "jobExecutionId").as[Long])
    assertTrue(model.handled.isEmpty)
  }

  @Test def anExceptionIsHandledAndTheJobStillCompletes(): Unit = {
    Sender.sendTopic(key, Json.obj("jobExecutionId" -> 12, "fail" -> true).toString)
    assertEquals(12L, completion())
    assertEquals(12L, model.handled.poll())
  }

  @Test def aMessageWithoutALongJobExecutionIdIsDropped(): Unit = {
    Sender.sendTopic(key, Json.obj("jobExecutionId" -> "13").toString)
    Sender.sendTopic(key, Json.obj("user" -> "admin").toString)
    Sender.sendTopic(key, Json.obj("jobExecutionId" -> 14).toString)
    assertEquals(14L, completion())
    assertEquals(14L, (model.executed.poll() \ "jobExecutionId").as[Long])
    assertTrue(model.executed.isEmpty)
    assertTrue(completed.isEmpty)
  }
}
