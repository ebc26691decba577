package ping

import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

/** Answers the ping routing key, so that a caller can tell that the service is up. */
@Singleton
class PingController @Inject()(configuration: Configuration) extends RPC2 {

  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.obj("status" -> "up").toString()

  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String,
    String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, EXPORT_PING_RPC, RoutingStore.RPC_EXCHANGE, Seq((this.ping, EXPORT_PING, None, None)))
}
