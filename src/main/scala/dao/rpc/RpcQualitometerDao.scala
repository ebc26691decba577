/*
 * Fetches a qualitometer over an RPC call through Producer, sending user and id as JSON and
 * blocking the caller. A failed reply, or none within one minute, raises an exception rather than
 * returning empty.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.QualityRouting
import fr.aquasys.rabbitmq.util.LogUtil
import model.Qualitometer
import model.Qualitometer._
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext.Implicits.global

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class RpcQualitometerDao @Inject() (implicit logUtil: LogUtil) extends Producer {
  def getWithId(user : String, id: Int): Qualitometer = {
    Await.result(
      sendRPC[Qualitometer](QualityRouting.QUALITOMETER_ID_READ, Json.obj("user" -> user, "id" -> id).toString()),
      1.minutes)
  }
}
