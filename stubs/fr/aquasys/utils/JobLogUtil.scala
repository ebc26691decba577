// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import org.joda.time.DateTime

class JobLogUtil {
  def log(jobExecutionId: Long, state: String, message: String, value: String): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, state, message, value)

  /** A progress line of the job, dated. */
  def log(jobExecutionId: Long, message: String, date: DateTime, value: String): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, "info", date.toString("dd/MM/yyyy HH:mm:ss") + " " + message, value)
}
