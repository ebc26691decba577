// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.utils

import fr.aquasys.daeau.catchment.constants.CatchmentConstant
import fr.aquasys.daeau.catchment.model.{CatchmentOptionsState, SumAnalysis}
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisUltraLight
import fr.aquasys.daeau.quality.utils.AnalysisUtil

/**
 * The catchment's figures over a period: nitrate analyses, pesticide analyses (one parameter each) and the sums of the
 * pesticides by sample (SumAnalysis). A value exceeds a threshold when it is strictly greater; a missing threshold is never
 * exceeded. A pesticide's threshold is its threshold1 in the options' specific thresholds, else thresholdPesticides1; the
 * sum's is thresholdPesticides2. Annual figures go by the calendar year of the sample date (undated analyses are left out).
 */
object CatchmentUtil {
  private def average(values: Iterable[Double]): Option[Double] = if (values.isEmpty) None else Some(values.sum / values.size)

  private def exceeds(value: Option[Double], threshold: Option[Double]): Boolean =
    value.exists(v => threshold.exists(v > _))

  private def isQuantified(a: AnalysisUltraLight): Boolean = a.remark.forall(_ == "1")

  private def substanceThreshold(parameter: Option[String], options: CatchmentOptionsState): Option[Double] =
    options.thresholds.find(t => parameter.isDefined && t.parameterCode == parameter).flatMap(_.threshold1)
      .orElse(options.thresholdPesticides1)

  private def analysisOver(a: AnalysisUltraLight, threshold: Option[Double]): Boolean = isQuantified(a) && exceeds(a.result, threshold)

  private def annualAverages(analysis: Seq[AnalysisUltraLight], methodLQ: Option[Int], lqValue: Option[Double]): Seq[Double] =
    analysis.filter(_.date.isDefined).groupBy(_.date.get.getYear).values.flatMap(AnalysisUtil.calculateAverage(_, methodLQ, lqValue)).toSeq

  private def annualAveragesOfSums(sums: Seq[SumAnalysis]): Seq[Double] =
    sums.groupBy(_.date.getYear).values.flatMap(s => average(s.map(_.result))).toSeq

  /**
   * The value that usedCriteria compares with a threshold: 1 the greatest quantified result, 2 the average of the annual
   * averages (values under the LQ as methodLQ says), 3 the 90th percentile of the quantified results. Another criterion throws.
   */
  private def criterion(analysis: Seq[AnalysisUltraLight], options: CatchmentOptionsState): Option[Double] = options.usedCriteria match {
    case 1 => AnalysisUtil.searchMaxResult(analysis)
    case 2 => average(annualAverages(analysis, options.methodLQ, options.lqValue))
    case 3 => AnalysisUtil.searchP90Result(analysis)
    case other => throw new IllegalArgumentException(s"Unknown criteria : $other")
  }

  private def sumCriterion(sums: Seq[SumAnalysis], options: CatchmentOptionsState): Option[Double] = options.usedCriteria match {
    case 1 => sums.map(_.result).maxOption
    case 2 => average(annualAveragesOfSums(sums))
    case 3 =>
      val results = sums.map(_.result).sorted
      results.lift(math.ceil(0.9 * results.size).toInt - 1)
    case other => throw new IllegalArgumentException(s"Unknown criteria : $other")
  }

  /**
   * MISSING_DATA without any analysis. Otherwise nitrates are over when the criterion's value of the nitrate analyses exceeds
   * the nitrate threshold, and pesticides when that of some pesticide exceeds its threshold or that of the sums exceeds the
   * sum's threshold: NITRATES_PESTICIDES, NITRATES, PESTICIDES or NO_CONTAMINATION.
   */
  def getContaminationState(nitrates: Seq[AnalysisUltraLight], pesticides: Seq[AnalysisUltraLight], sums: Seq[SumAnalysis],
                            options: CatchmentOptionsState): String = {
    if (nitrates.isEmpty && pesticides.isEmpty && sums.isEmpty) {
      CatchmentConstant.MISSING_DATA
    } else {
      val nitratesOver = exceeds(criterion(nitrates, options), options.thresholdNitrates)
      val pesticidesOver = pesticides.groupBy(_.parameter).exists { case (parameter, analysis) =>
        exceeds(criterion(analysis, options), substanceThreshold(parameter, options))
      } || exceeds(sumCriterion(sums, options), options.thresholdPesticides2)
      (nitratesOver, pesticidesOver) match {
        case (true, true) => CatchmentConstant.NITRATES_PESTICIDES
        case (true, false) => CatchmentConstant.NITRATES
        case (false, true) => CatchmentConstant.PESTICIDES
        case _ => CatchmentConstant.NO_CONTAMINATION
      }
    }
  }

  /** The average of the annual averages of the sums. */
  def averageOfAnnualAverageSumPesticides(sums: Seq[SumAnalysis]): Option[Double] = average(annualAveragesOfSums(sums))

  /** The greatest annual average of the sums. */
  def maxOfAnnualAverageSumPesticides(sums: Seq[SumAnalysis]): Option[Double] = annualAveragesOfSums(sums).maxOption

  /** The greatest sum. */
  def maxSumPesticides(sums: Seq[SumAnalysis]): Option[Double] = sums.map(_.result).maxOption

  /** For each pesticide, the average of its annual averages (values under the LQ count 0); the greatest of them. */
  def maxAverageOfAnnualAverageByParameter(pesticides: Seq[AnalysisUltraLight]): Option[Double] =
    pesticides.groupBy(_.parameter).values.flatMap(a => average(annualAverages(a, None, None))).maxOption

  /** The share in percent of the nitrate analyses whose quantified result exceeds the nitrate threshold; None without analysis. */
  def nitratesNonConformityPercentage(nitrates: Seq[AnalysisUltraLight], options: CatchmentOptionsState): Option[Double] =
    if (nitrates.isEmpty) None else Some(100d * nitrates.count(analysisOver(_, options.thresholdNitrates)) / nitrates.size)

  /** The share in percent of the pesticide analyses whose quantified result exceeds the pesticide's threshold; None without analysis. */
  def substanceNonConformityPercentage(pesticides: Seq[AnalysisUltraLight], options: CatchmentOptionsState): Option[Double] =
    if (pesticides.isEmpty) None
    else Some(100d * pesticides.count(a => analysisOver(a, substanceThreshold(a.parameter, options))) / pesticides.size)

  /** The share in percent of the sums that exceed the sum's threshold; None without sum. */
  def sumPesticidesNonConformityPercentage(sums: Seq[SumAnalysis], options: CatchmentOptionsState): Option[Double] =
    if (sums.isEmpty) None else Some(100d * sums.count(s => exceeds(Some(s.result), options.thresholdPesticides2)) / sums.size)

  /**
   * The share in percent of the samples (of the pesticide analyses or of the sums) where a pesticide exceeds its threshold or
   * the sum exceeds the sum's threshold; None without sample.
   */
  def pesticidesNonConformityPercentage(pesticides: Seq[AnalysisUltraLight], sums: Seq[SumAnalysis],
                                        options: CatchmentOptionsState): Option[Double] = {
    val samples = (pesticides.map(a => (a.qualitometer, a.sample)) ++ sums.map(s => (s.qualitometer, s.sample))).distinct
    val overSamples = (pesticides.filter(a => analysisOver(a, substanceThreshold(a.parameter, options))).map(a => (a.qualitometer, a.sample)) ++
      sums.filter(s => exceeds(Some(s.result), options.thresholdPesticides2)).map(s => (s.qualitometer, s.sample))).distinct
    if (samples.isEmpty) None else Some(100d * overSamples.size / samples.size)
  }

  /**
   * The nitrates' 90th percentile over the period minus that over the comparison period (AnalysisUtil.searchP90Result, which
   * needs no option); None when either has no quantified result.
   */
  def calculateEvolution(nitrates: Seq[AnalysisUltraLight], compareNitrates: Seq[AnalysisUltraLight], options: CatchmentOptionsState): Option[Double] =
    for (p90 <- AnalysisUtil.searchP90Result(nitrates); compareP90 <- AnalysisUtil.searchP90Result(compareNitrates)) yield p90 - compareP90

  /** The average of the annual averages of the sums over the period minus that over the comparison period; None when either has no sum. */
  def calculateSumPesticidesEvolution(sums: Seq[SumAnalysis], compareSums: Seq[SumAnalysis]): Option[Double] =
    for (avg <- averageOfAnnualAverageSumPesticides(sums); compareAvg <- averageOfAnnualAverageSumPesticides(compareSums)) yield avg - compareAvg
}
