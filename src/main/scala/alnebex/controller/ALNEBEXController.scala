package alnebex.controller

import api.Model
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.ExportRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.json.JsValue

@Singleton
class ALNEBEXController @Inject()(implicit LogUtil: LogUtil) extends Model {

  override def getRoutingKey(): String = EXPORT_ALNEBEX_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = ()

  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
}
