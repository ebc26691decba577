// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.rabbitmq.util

import play.api.Logger

/** Writes a job execution's log line: its state, its message and an optional value. */
object JobLogUtil {
  private val logger = Logger("job")

  def log(jobExecutionId: Long, state: String, message: String, value: String): Unit = {
    val line = s"[job $jobExecutionId] [$state] $message" + (if (value.isEmpty) "" else s" ($value)")
    if (state == "error") logger.error(line) else logger.info(line)
  }
}
