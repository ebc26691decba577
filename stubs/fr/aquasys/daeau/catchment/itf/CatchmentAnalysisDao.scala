// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.model.SumAnalysis
import fr.aquasys.daeau.quality.AnormQualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter

@ImplementedBy(classOf[AnormCatchmentAnalysisDao])
trait CatchmentAnalysisDao {
  /**
   * For each dated sample that has analyses of the filter's parameters, the sum of their quantified results (remark code 1;
   * the others count 0), on the caller's connection, by sample date.
   */
  def getSumAnalysisWC(filter: QualityFilter)(implicit c: Connection): Seq[SumAnalysis]
}

class AnormCatchmentAnalysisDao extends CatchmentAnalysisDao {
  def getSumAnalysisWC(filter: QualityFilter)(implicit c: Connection): Seq[SumAnalysis] = {
    val (conditions, values) = AnormQualityDao.conditions(filter)
    SQL(s"""SELECT a.codequalitometre, a.numprelevement, p.datedebut,
                   sum(CASE WHEN coalesce(a.coderemarque, '1') = '1' THEN coalesce(a.resultat, 0) ELSE 0 END) AS somme
            FROM ${AnormQualityDao.analysisTables}
            WHERE $conditions AND p.datedebut IS NOT NULL
            GROUP BY a.codequalitometre, a.numprelevement, p.datedebut
            ORDER BY p.datedebut, a.numprelevement""").on(values: _*).as(SumAnalysis.parser.*)
  }
}
