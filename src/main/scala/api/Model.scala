package api

import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{Producer, Topic}
import play.api.libs.json.{JsError, JsPath, JsSuccess, JsValue, Json}

trait Model extends Producer with Topic {

  /** Return a tuple that defines the routing key and the function to apply when a message with this routing key comes
   * see JobRouting for all constant
   * */
  override def initTopic(): (String, (String , JsValue) => Unit) = {
      (getRoutingKey(), (routingKey: String, message: JsValue) => executeWrapper(routingKey, message))
  }

  def getRoutingKey(): String

  /** Handle the error by sending notification or other to users or administrators */
  def handleError(e: Exception, jobExecutionId: Long): Unit

  /**
   * Executes the message, handles any exception and always signals the end of the job execution
   */
  def executeWrapper(routingKey: String, message: JsValue): Unit = {
    // A message without a Long jobExecutionId is logged and dropped. Execute is not called and no
    // completion is sent.
    message.validate((JsPath \ "jobExecutionId").read[Long]) match {
      case JsSuccess(jobExecutionId, _) => {
        try {
          execute(routingKey, message)
        }
        catch {
          // Only Exception is caught. Other Throwables propagate, though the finally block still
          // runs.
          case e: Exception => {
            logUtil.error("Execution n°" + jobExecutionId + " threw an exception")
            logUtil.printError(e)
            e.printStackTrace()
            handleError(e, jobExecutionId)
          }
        } finally {
          // Completion is sent on success, after a handled exception, and even when handleError
          // itself throws.
          sendTopic(JobRouting.JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> jobExecutionId).toString())
        }
      }
      case e: JsError => logUtil.error("Error validate Json to get jobExecutionId :\n" + JsError.toJson(e).toString())
    }
  }

  /** Method executed when a messages is received by the topic */
  def execute(routingKey: String, message: JsValue): Unit;
}
