// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.export.zennera

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormQuesoutJournalDao])
trait QuesoutJournalDao {
  /**
   * Journals, on the caller's connection, that the station of that BSS code is to be sent to ADES again from date:
   * a new entry of ades_historique_qualite (quality) or ades_historique (piezometry). The rows written, and the entry's num.
   */
  def updateJournalWC(date: DateTime, bss: String, user: String, comment: String, jobExecutionId: Option[Long],
                      quality: Boolean, c: Connection): (Int, Double)
}

class AnormQuesoutJournalDao extends QuesoutJournalDao {
  def updateJournalWC(date: DateTime, bss: String, user: String, comment: String, jobExecutionId: Option[Long],
                      quality: Boolean, c: Connection): (Int, Double) = {
    val table = if (quality) "ades_historique_qualite" else "ades_historique"
    val num = SQL"SELECT coalesce(max(num), 0) + 1 FROM #$table".as(SqlParser.scalar[Double].single)(c)
    (SQL"""INSERT INTO #$table (num, codebss, date, login, commentaire, jobexecutionid)
           VALUES ($num, $bss, ${date.toDate}, $user, $comment, $jobExecutionId)""".executeUpdate()(c), num)
  }
}
