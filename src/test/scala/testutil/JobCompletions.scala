package testutil

import java.util.concurrent.LinkedBlockingQueue

import com.rabbitmq.client.{CancelCallback, DeliverCallback}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{Rabbit, RoutingStore}
import play.api.libs.json.Json

object JobCompletions {
  /** The jobExecutionIds of the JOB_EXECUTION_COMPLETE messages sent on the topic from now on, in their order. */
  def apply(): LinkedBlockingQueue[java.lang.Long] = {
    val completed = new LinkedBlockingQueue[java.lang.Long]()
    val channel = Rabbit.channel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, RoutingStore.TOPIC_EXCHANGE, JobRouting.JOB_EXECUTION_COMPLETE)
    val onComplete: DeliverCallback = (_, d) => completed.put((Json.parse(d.getBody) \ "jobExecutionId").as[Long])
    val onCancel: CancelCallback = _ => ()
    channel.basicConsume(queue, true, onComplete, onCancel)
    completed
  }
}
