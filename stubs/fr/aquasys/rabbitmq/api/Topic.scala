// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{CancelCallback, DeliverCallback}
import play.api.libs.json.{JsValue, Json}

/** A consumer of the topic routing key that initTopic returns; it starts when the object is built. */
trait Topic {
  def initTopic(): (String, (String, JsValue) => Unit)

  private val (bindingKey, handler) = initTopic()
  private val channel = Rabbit.channel()
  channel.queueDeclare("topic." + bindingKey, true, false, false, null)
  channel.queueBind("topic." + bindingKey, RoutingStore.TOPIC_EXCHANGE, bindingKey)
  private val deliver: DeliverCallback = (_, delivery) =>
    handler(delivery.getEnvelope.getRoutingKey, Json.parse(delivery.getBody))
  private val cancel: CancelCallback = _ => ()
  channel.basicConsume("topic." + bindingKey, true, deliver, cancel)
}
