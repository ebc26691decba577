// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.utils

import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisUltraLight

/** Statistics on analyses. A quantified analysis has a result and the remark code 1 (or none); the others are under the quantification limit (LQ). */
object AnalysisUtil {
  private def quantified(analysis: Seq[AnalysisUltraLight]): Seq[Double] =
    analysis.filter(_.remark.forall(_ == "1")).flatMap(_.result)

  /** The smallest quantified result; None without one. */
  def searchMinResult(analysis: Seq[AnalysisUltraLight]): Option[Double] = quantified(analysis).minOption

  /** The greatest quantified result; None without one. */
  def searchMaxResult(analysis: Seq[AnalysisUltraLight]): Option[Double] = quantified(analysis).maxOption

  /** The 90th percentile of the quantified results, by nearest rank: the ceil(0.9 n)-th smallest of the n results. */
  def searchP90Result(analysis: Seq[AnalysisUltraLight]): Option[Double] = {
    val results = quantified(analysis).sorted
    if (results.isEmpty) None else Some(results(math.ceil(0.9 * results.size).toInt - 1))
  }

  /**
   * The average of the analyses that have a result or an LQ. A quantified analysis counts its result; one under the LQ
   * counts, by methodLQ: 1 half the LQ, 2 the LQ, 3 lqValue (0 without one), any other or none 0. Its LQ is its
   * quantification limit, else its result (where the LQ is written for such analyses). None without any analysis.
   */
  def calculateAverage(analysis: Seq[AnalysisUltraLight], methodLQ: Option[Int], lqValue: Option[Double]): Option[Double] = {
    val values = analysis.flatMap(a =>
      if (a.remark.forall(_ == "1")) a.result
      else a.lq.orElse(a.result).map(lq => methodLQ match {
        case Some(1) => lq / 2
        case Some(2) => lq
        case Some(3) => lqValue.getOrElse(0d)
        case _ => 0d
      }))
    if (values.isEmpty) None else Some(values.sum / values.size)
  }
}
