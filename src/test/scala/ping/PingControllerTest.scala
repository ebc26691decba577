/*
 * Checks that the started application answers an RPC on the export ping routing key with status
 * "up" within one minute.
 */
package ping

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ExportRouting.EXPORT_PING
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import testutil.TestApp

import scala.concurrent.Await
import scala.concurrent.duration._

class PingControllerTest {
  // Reading the lazy `app` builds the application once, when this test class is constructed.
  TestApp.app

  object Caller extends Producer

  @Test def theStartedServiceAnswersThePing(): Unit =
    assertEquals(Json.obj("status" -> "up"), Await.result(Caller.sendRPC[JsValue](EXPORT_PING, "{}"), 1.minute))
}
