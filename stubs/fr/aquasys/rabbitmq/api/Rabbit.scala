// Stand-in for the maker's library, written from this project's calls: the connection to RabbitMQ.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{Channel, Connection, ConnectionFactory}
import com.typesafe.config.ConfigFactory

/** One connection for the process, to the server that rabbitmq.* in application.conf names. */
object Rabbit {
  lazy val connection: Connection = {
    val config = ConfigFactory.load()
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.setUsername(config.getString("rabbitmq.user"))
    factory.setPassword(config.getString("rabbitmq.password"))
    factory.newConnection("export")
  }

  def channel(): Channel = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, "direct", true)
    channel.exchangeDeclare(RoutingStore.TOPIC_EXCHANGE, "topic", true)
    channel
  }
}
