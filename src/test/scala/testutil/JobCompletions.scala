package testutil

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.rabbitmq.client.{CancelCallback, DeliverCallback}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{Producer, Rabbit, RoutingStore}
import org.junit.Assert.assertEquals
import play.api.libs.json.{JsObject, Json}

/** The jobExecutionIds of the JOB_EXECUTION_COMPLETE messages of the topic, heard from creation on. */
class JobCompletions {
  val completed = new LinkedBlockingQueue[java.lang.Long]()
  private val channel = Rabbit.channel()
  private val queue = channel.queueDeclare().getQueue
  channel.queueBind(queue, RoutingStore.TOPIC_EXCHANGE, JobRouting.JOB_EXECUTION_COMPLETE)
  private val onComplete: DeliverCallback = (_, d) => completed.put((Json.parse(d.getBody) \ "jobExecutionId").as[Long])
  private val onCancel: CancelCallback = _ => ()
  channel.basicConsume(queue, true, onComplete, onCancel)

  /** Sends the job message on the routing key, then waits (60 s at most a message) for the end of its jobExecutionId. */
  def run(routingKey: String, message: JsObject): Unit = {
    object Sender extends Producer
    val jobExecutionId = (message \ "jobExecutionId").as[Long]
    Sender.sendTopic(routingKey, message.toString)
    assertEquals(Some(jobExecutionId), Iterator.continually(Option(completed.poll(60, TimeUnit.SECONDS)).map(_.longValue))
      .dropWhile(_.exists(_ != jobExecutionId)).next())
  }
}
