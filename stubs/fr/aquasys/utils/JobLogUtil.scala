// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

class JobLogUtil {
  def log(jobExecutionId: Long, state: String, message: String, value: String): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, state, message, value)
}
