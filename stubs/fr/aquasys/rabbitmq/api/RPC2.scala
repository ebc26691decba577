// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{CancelCallback, DeliverCallback}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * An RPC server: initRPC2 gives the queue, the exchange and the handlers, each bound on its routing key.
 * A request's headers "module" and "user" are handed to the handler, whose string answers the reply-to queue.
 */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String,
    Option[Class[_]], Option[AquaparcOptions])])

  private val (_, queue, exchange, handlers) = initRPC2()
  private val channel = Rabbit.channel()
  channel.queueDeclare(queue, true, false, false, null)
  handlers.foreach(h => channel.queueBind(queue, exchange, h._2))
  private val byKey = handlers.map(h => h._2 -> h._1).toMap
  private val deliver: DeliverCallback = (_, delivery) => {
    val props = delivery.getProperties
    val headers: Map[String, Any] = Option(props.getHeaders).map(_.asScala.toMap).getOrElse(Map.empty)
    val answer = Try(byKey(delivery.getEnvelope.getRoutingKey)(Json.parse(delivery.getBody), headers,
      headers.get("module").map(_.toString).getOrElse(""), headers.get("user").map(_.toString).getOrElse(""))) match {
      case Success(result) => result
      case Failure(e) =>
        Producer.logUtil.printError(e)
        Json.obj("error" -> 500, "message" -> e.toString).toString()
    }
    if (props.getReplyTo != null) {
      val replyProps = new BasicProperties.Builder().correlationId(props.getCorrelationId).build()
      channel.basicPublish("", props.getReplyTo, replyProps, answer.getBytes("UTF-8"))
    }
  }
  private val cancel: CancelCallback = _ => ()
  channel.basicConsume(queue, true, deliver, cancel)
}
