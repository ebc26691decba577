/*
 * Reads ADES export data through Anorm SQL and journals recent changes. The update method finds,
 * for each codebss, the earliest date among recently changed rows of the given stations. It passes
 * each result to the injected journal DAO on the same transactional connection. The other two
 * methods look up history rows by num in the quality or piezometer tables.
 */
package zennera.adesExportDao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.db.Database
import fr.aquasys.daeau.export.zennera.{QuesoutJournalDao, ZenneraHistory}
import fr.aquasys.utils.{DateUtil, StringUtil}

class AnormAdesExportDao @Inject()(implicit database : Database, QuesoutJournalDao: QuesoutJournalDao)
  extends AdesExportDao {

  override def updateAdesJournalisationWithUpdateDate(stations : Seq[Int], date : DateTime, jobExecutionId : Option[Long], user : String, quality : Boolean) : Int = {
    // Column 1 is optional because the left join leaves codebss null for stations without one.
    // Column 2 is the group's minimum date.
    val parser = get[Option[String]](1) ~ get[DateTime](2)
    database.withTransaction { c => {
      val list = if (!quality) {
        // A row counts when its update date, or else its creation date, falls on or after midnight
        // of the given day. The #$ fragments are spliced into the SQL text, not bound as
        // parameters.
        SQL"""
                     select p.codebss, min(c.datemesure) from chroniques_brutes c
                left join (select codepiezometre, codebss from piezometres where codepiezometre in (#${StringUtil.inList(stations)}) and codebss is not null) p on c.codepiezometre = p.codepiezometre
                where c.codepiezometre in (#${StringUtil.inList(stations)}) and coalesce(c.datemaj, c.datecreation) >= #${DateUtil.getPostgreDate(date.withTimeAtStartOfDay())} and (c.datemaj is not null or c.datecreation is not null)
                group by p.codebss
                     """
          .as(parser.*)(c)
      } else {
        // Quality analyses take their date from the matching operation's start date, falling back
        // to the analysis date.
        SQL"""
                     select q.codebss, min(coalesce(qpo.datedebut, c.dateanalyse)) from chroniques_analyses c
                        left join (select codequalitometre, datedebut, codeoperation from qualitometres_points_operations where codequalitometre in (#${StringUtil.inList(stations)})) qpo on qpo.codequalitometre = c.codequalitometre and qpo.codeoperation = c.codeoperation
                    left join (select codequalitometre, codebss from qualitometres  where codequalitometre in (#${StringUtil.inList(stations)}) and codebss is not null) q on c.codequalitometre = q.codequalitometre
                    where c.codequalitometre in (#${StringUtil.inList(stations)}) and coalesce(c.datemaj, c.datecreation) >= #${DateUtil.getPostgreDate(date.withTimeAtStartOfDay())} and (c.datemaj is not null or c.datecreation is not null)
                    group by q.codebss
                     """
          .as(parser.*)(c)
      }

      // The null-codebss group is dropped. For example, if one station has codebss B and another
      // has none, only B is journaled. Summing the first element of each journal result gives the
      // returned Int.
      list
        .collect { case Some(bss) ~ d => (bss, d) }
        .map(l => QuesoutJournalDao.updateJournalWC(l._2, l._1, user,
          "update with updateDate Option of export job", jobExecutionId, quality, c)._1)
        .sum
    }}
  }

    override def isAdesQualite(bss : String, num : Double) : Boolean = {
    database.withConnection { c =>
      // True when at least one quality history row matches both num and codebss.
      SQL"SELECT count(*) FROM ades_historique_qualite where num = $num and codebss = $bss"
        .as(scalar[Int].single)(c) > 0
    }
  }

    override def findHistory(num : Double, quality : Boolean) : Option[ZenneraHistory] = {
    database.withConnection { c =>
      // LIMIT 1 with singleOpt yields None when no history row joins a station with that num.
      if (quality) {
        SQL"SELECT a.*, p.codebss FROM ades_historique_qualite a, qualitometres p WHERE p.codebss = a.codebss AND a.num = $num LIMIT 1"
          .as(ZenneraHistory.parser.singleOpt)(c)
      } else {
        SQL"SELECT a.*, p.codepiezometre FROM ades_historique a, piezometres p WHERE p.codebss = a.codebss AND a.num = $num LIMIT 1"
          .as(ZenneraHistory.parser.singleOpt)(c)
      }
    }
  }
}
