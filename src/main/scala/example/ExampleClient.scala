package example

import fr.aquasys.rabbitmq.api.Producer
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Does a caller's part: `rpc <routing key> <json>` sends one RPC request and prints the answer,
 * `job <routing key> <json>` publishes one job message on the topic exchange.
 */
object ExampleClient extends Producer {
  def main(args: Array[String]): Unit = {
    val Array(kind, routingKey, body) = args
    kind match {
      case "rpc" => println(Json.prettyPrint(Await.result(sendRPC[JsValue](routingKey, body), 10.minutes)))
      case "job" => sendTopic(routingKey, body); println("sent")
    }
    sys.exit(0)
  }
}
