package example

import fr.aquasys.rabbitmq.api.Producer
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Does a caller's part: `rpc <routing key> <json>` sends one RPC request and prints the answer,
 * `job <routing key> <json>` publishes one job message on the topic exchange. An RPC request may name the caller:
 * `rpc <routing key> <json> <user> [<module>]`, sent as the request's "user" and "module" headers.
 */
object ExampleClient extends Producer {
  def main(args: Array[String]): Unit = {
    val Array(kind, routingKey, body) = args.take(3)
    val headers = Seq("user", "module").zip(args.drop(3)).toMap
    kind match {
      case "rpc" => println(Json.prettyPrint(Await.result(sendRPC[JsValue](routingKey, body, headers), 10.minutes)))
      case "job" => sendTopic(routingKey, body); println("sent")
    }
    sys.exit(0)
  }
}
