// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rpc.file

import fr.aquasys.rabbitmq.api.constant.FileRouting
import fr.aquasys.rabbitmq.api.{Producer, Rabbit}
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.libs.json.{Json, OFormat}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/** A picture of a station that the file service keeps: its file name, its URL and when it was last changed (epoch millis). */
case class Picture(name: String, url: String, updateDate: Long)

object Picture {
  implicit val format: OFormat[Picture] = Json.format[Picture]
}

/** The client of the maker's file service (FileService), over RabbitMQ. */
class FileRPC @Inject()(implicit override val logUtil: LogUtil) extends Producer {
  /** The pictures of the station of that code; none, with an error logged, when the file service does not answer. */
  def getStationPictures(code: String): Seq[Picture] = {
    val listening = Try {
      val channel = Rabbit.channel()
      try channel.queueDeclarePassive(FileRouting.FILE_RPC_QUEUE).getConsumerCount > 0 finally channel.close()
    }.getOrElse(false)
    if (!listening) {
      logUtil.error("No file service listens on " + FileRouting.FILE_RPC_QUEUE + " : no pictures for " + code)
      Nil
    } else Try(Await.result(sendRPC[Seq[Picture]](FileRouting.FILE_GET_STATION_PICTURES, Json.obj("code" -> code).toString), 30.seconds)) match {
      case Success(pictures) => pictures
      case Failure(e) =>
        logUtil.error("The file service did not give the pictures of " + code + " : " + e)
        Nil
    }
  }
}
