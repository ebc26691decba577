// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.api

import java.util.UUID

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{CancelCallback, DeliverCallback}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{Json, Reads}

import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.Try

trait Producer {
  def logUtil: LogUtil = Producer.logUtil

  /**
   * Publishes the request on the RPC exchange, with the headers (the caller's "user" and "module"), and completes with
   * the answer parsed as T (a failure when it isn't one).
   */
  def sendRPC[T](routingKey: String, message: String, headers: Map[String, String] = Map.empty)(implicit reads: Reads[T]): Future[T] = {
    val promise = Promise[T]()
    val channel = Rabbit.channel()
    val correlationId = UUID.randomUUID().toString
    val deliver: DeliverCallback = (_, delivery) =>
      if (delivery.getProperties.getCorrelationId == correlationId) {
        promise.complete(Try(Json.parse(delivery.getBody).as[T]))
        Try(channel.close())
      }
    val cancel: CancelCallback = _ => promise.tryFailure(new Exception("RPC cancelled: " + routingKey))
    channel.basicConsume("amq.rabbitmq.reply-to", true, deliver, cancel)
    val props = new BasicProperties.Builder().correlationId(correlationId).replyTo("amq.rabbitmq.reply-to")
      .headers(headers.map { case (k, v) => k -> (v: AnyRef) }.asJava).build()
    channel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, props, message.getBytes("UTF-8"))
    promise.future
  }

  def sendTopic(routingKey: String, message: String): Unit = {
    val channel = Rabbit.channel()
    try channel.basicPublish(RoutingStore.TOPIC_EXCHANGE, routingKey, null, message.getBytes("UTF-8"))
    finally channel.close()
  }
}

object Producer {
  val logUtil = new LogUtil
}
