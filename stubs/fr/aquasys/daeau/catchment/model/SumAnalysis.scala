// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** The sum of the quantified results of a set of parameters in one sample (CatchmentAnalysisDao.getSumAnalysisWC). */
case class SumAnalysis(qualitometer: Int, sample: Int, date: DateTime, result: Double)

object SumAnalysis {
  val parser: RowParser[SumAnalysis] = get[Int]("codequalitometre") ~ get[Int]("numprelevement") ~ get[DateTime]("datedebut") ~
    get[Double]("somme") map {
    case qualitometer ~ sample ~ date ~ result => SumAnalysis(qualitometer, sample, date, result)
  }
}
