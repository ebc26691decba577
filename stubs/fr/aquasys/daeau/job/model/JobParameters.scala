// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{Json, OFormat}

case class JobParameters(jobExecutionId: Long, user: Option[String])

object JobParameters {
  implicit val format: OFormat[JobParameters] = Json.format[JobParameters]
}
