// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class JobLogUtil @Inject()(database: Database) {
  def log(jobExecutionId: Long, state: String, message: String, value: String): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, state, message, value)

  /** A progress line of the job, dated. */
  def log(jobExecutionId: Long, message: String, date: DateTime, value: String): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, "info", date.toString("dd/MM/yyyy HH:mm:ss") + " " + message, value)

  /** Throws when the execution already has a status (jobs_execution.codestatut): it was stopped while it ran. */
  def checkExecutionAbort(jobExecutionId: Long): Unit = database.withConnection { implicit c =>
    SQL"SELECT codestatut FROM jobs_execution WHERE id = $jobExecutionId".as(SqlParser.get[Option[Int]]("codestatut").singleOpt)
      .flatten.foreach(status => throw new Exception(s"Execution n°$jobExecutionId was stopped (status $status)"))
  }
}
