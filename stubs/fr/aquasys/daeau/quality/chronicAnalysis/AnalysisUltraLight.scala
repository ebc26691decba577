// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.chronicAnalysis

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * One analysis of chroniques_analyses with its sample (prelevements): the sample's date, the parameter, the result,
 * the remark code (1: quantified) and the quantification limit.
 */
case class AnalysisUltraLight(qualitometer: Int, sample: Int, date: Option[DateTime], parameter: Option[String],
                              result: Option[Double], remark: Option[String], lq: Option[Double])

object AnalysisUltraLight {
  val parser: RowParser[AnalysisUltraLight] = get[Int]("codequalitometre") ~ get[Int]("numprelevement") ~
    get[Option[DateTime]]("datedebut") ~ get[Option[String]]("codeparametre") ~ get[Option[Double]]("resultat") ~
    get[Option[String]]("coderemarque") ~ get[Option[Double]]("limitequantification") map {
    case qualitometer ~ sample ~ date ~ parameter ~ result ~ remark ~ lq =>
      AnalysisUltraLight(qualitometer, sample, date, parameter, result, remark, lq)
  }
}
