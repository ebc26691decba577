// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.chronicAnalysis

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * One analysis of a sample (chroniques_analyses): its laboratory, parameter, fraction, method and unit, the result, the
 * remark code (1: quantified, 10: below the quantification limit) and the quantification limit.
 */
case class QualityAnalysis(qualitometer: Double, sample: Double, labo: Option[Double], parameter: Option[String],
                           fraction: Option[String], method: Option[String], unit: Option[String],
                           result: Option[Double], remark: Option[String], lq: Double)

object QualityAnalysis {
  /** A quantification limit that the row lacks is 0. */
  val parser: RowParser[QualityAnalysis] = get[Double]("codequalitometre") ~ get[Double]("numprelevement") ~
    get[Option[Double]]("codelabo") ~ get[Option[String]]("codeparametre") ~ get[Option[String]]("codefraction") ~
    get[Option[String]]("codemethode") ~ get[Option[String]]("codeunite") ~ get[Option[Double]]("resultat") ~
    get[Option[String]]("coderemarque") ~ get[Option[Double]]("limitequantification") map {
    case qualitometer ~ sample ~ labo ~ parameter ~ fraction ~ method ~ unit ~ result ~ remark ~ lq =>
      QualityAnalysis(qualitometer, sample, labo, parameter, fraction, method, unit, result, remark, lq.getOrElse(0))
  }
}
