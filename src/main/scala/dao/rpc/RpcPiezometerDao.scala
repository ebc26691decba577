/*
 * Fetches a piezometer over an RPC call through Producer, sending user and id as JSON and blocking
 * the calling thread. A failed call, or no reply within one minute, throws to the caller instead
 * of returning a value.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.StationRouting
import fr.aquasys.rabbitmq.util.LogUtil
import model.piezometer.Piezometer
import model.piezometer.Piezometer._
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext.Implicits.global

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class RpcPiezometerDao @Inject() (implicit logUtil: LogUtil) extends Producer {
  def getWithId(user : String, idPiezometer: Int): Piezometer = {
    Await.result(
      sendRPC[Piezometer](StationRouting.STATION_PIEZOMETER_ID_READ, Json.obj("user" -> user, "id" -> idPiezometer).toString()),
      1.minutes)
  }
}
