// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  /** Logs the message and answers the RPC caller with {"error": code, "message": message}. */
  def jsonError(message: String, code: Int, logUtil: LogUtil = new LogUtil): String = {
    logUtil.error(message)
    Json.obj("error" -> code, "message" -> message).toString()
  }
}
