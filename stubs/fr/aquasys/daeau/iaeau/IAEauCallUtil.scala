// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.iaeau

import fr.aquasys.daeau.iaeau.model.AquasysData
import fr.aquasys.rabbitmq.api.constant.IAEauRouting
import fr.aquasys.rabbitmq.api.{Producer, Rabbit}
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.libs.json.{JsObject, JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

/** The client of the maker's IAEau service (its stand-in: fr.aquasys.rpc.iaeau.IAEauService), over RabbitMQ. */
class IAEauCallUtil @Inject()(implicit override val logUtil: LogUtil) extends Producer {
  /**
   * Runs the IAEau model of that name on the input ({overrideInputNodes, outputsToTake, inputs: [AquasysData]}) and gives
   * the datasets it outputs. Throws when no IAEau service listens, when it answers an error, or after 10 minutes.
   */
  def callIAEau(model: String, input: JsObject, user: String, module: String, jobExecutionId: Option[Long]): Seq[AquasysData] = {
    val listening = Try {
      val channel = Rabbit.channel()
      try channel.queueDeclarePassive(IAEauRouting.IAEAU_RPC_QUEUE).getConsumerCount > 0 finally channel.close()
    }.getOrElse(false)
    if (!listening) throw new Exception("No IAEau service listens on " + IAEauRouting.IAEAU_RPC_QUEUE)
    val message = Json.obj("model" -> model, "input" -> input, "user" -> user, "module" -> module, "jobExecutionId" -> jobExecutionId)
    val answer = Await.result(sendRPC[JsValue](IAEauRouting.IAEAU_CALL, message.toString), 10.minutes)
    (answer \ "error").toOption.foreach(_ => throw new Exception("IAEau error : " + (answer \ "message").asOpt[String].getOrElse(answer.toString)))
    answer.as[Seq[AquasysData]]
  }
}
