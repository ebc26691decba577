/*
 * Fetches one contributor over an RPC call through Producer, sending the id as JSON and blocking
 * up to five minutes; any failure, timeout included, becomes None.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.util.LogUtil
import model.Contributor
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

@Singleton
class ContributorDao @Inject() (implicit logUtil: LogUtil) extends Producer {
  def getContributor(id: Int): Option[Contributor] = Try { Await.result(
    sendRPC[Contributor](ReferencialRouting.CONTRIBUTOR_READ_ID, Json.obj("id" -> id).toString()),
      5.minutes)
  }.toOption
}
