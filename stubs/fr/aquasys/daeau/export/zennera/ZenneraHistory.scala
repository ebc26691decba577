// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.export.zennera

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * An entry (num) of the ADES export journal of a station (its BSS code): ades_historique for the piezometry,
 * ades_historique_qualite for the quality. date is the earliest change to send again, jobExecutionId the job that wrote it.
 */
case class ZenneraHistory(num: Double, bss: String, date: Option[DateTime], login: Option[String], comment: Option[String],
                          jobExecutionId: Option[Long])

object ZenneraHistory {
  val parser: RowParser[ZenneraHistory] = get[Double]("num") ~ get[String]("codebss") ~ get[Option[DateTime]]("date") ~
    get[Option[String]]("login") ~ get[Option[String]]("commentaire") ~ get[Option[Long]]("jobexecutionid") map {
    case num ~ bss ~ date ~ login ~ comment ~ jobExecutionId => ZenneraHistory(num, bss, date, login, comment, jobExecutionId)
  }
}
