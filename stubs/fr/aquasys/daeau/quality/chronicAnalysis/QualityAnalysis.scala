// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.chronicAnalysis

/**
 * One analysis of a sample (chroniques_analyses): its laboratory, parameter, fraction, method and unit, the result, the
 * remark code (1: quantified, 10: below the quantification limit) and the quantification limit.
 */
case class QualityAnalysis(qualitometer: Double, sample: Double, labo: Option[Double], parameter: Option[String],
                           fraction: Option[String], method: Option[String], unit: Option[String],
                           result: Option[Double], remark: Option[String], lq: Double)
