/*
 * Looks up stations by code through blocking RPC requests, waiting up to five minutes per reply;
 * any failure or timeout becomes None.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.constant.{QualityRouting, StationRouting}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import model.{QualitoPiezo, Station}
import play.api.libs.json.Json

import scala.util.Try
import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class StationDao @Inject() (implicit logUtil : LogUtil) extends Producer {

  def getQualitometer(code: String):Option[Station]={
    Try(Await.result(sendRPC[Station](QualityRouting.QUALITOMETER_READ, Json.obj("code" -> code).toString), 5.minutes)).toOption
  }

  def getPiezometer(code:String):Option[Station]={
    Try(Await.result(sendRPC[Station](StationRouting.STATION_PIEZOMETER_READ, Json.obj("code" -> code).toString), 5.minutes)).toOption
  }

  /**
   * The two lookups run one after the other, so this can block up to ten minutes, and either side
   * may be None alone.
   */
  def getQualitoPiezo(code:String):QualitoPiezo={
    QualitoPiezo(getQualitometer(code), getPiezometer(code))
  }

}
