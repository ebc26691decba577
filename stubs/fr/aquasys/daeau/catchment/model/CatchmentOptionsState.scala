// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.model

import fr.aquasys.daeau.quality.threshold.ParameterThreshold

/**
 * What CatchmentUtil compares the analyses with: the thresholds of CatchmentParam, the specific thresholds by parameter,
 * the criterion that gives the value compared with a threshold (CatchmentUtil.getContaminationState), and the treatment
 * of values under the quantification limit.
 */
case class CatchmentOptionsState(thresholdNitrates: Option[Double], thresholdPesticides1: Option[Double],
                                 thresholdPesticides2: Option[Double], thresholds: Seq[ParameterThreshold],
                                 calculationMethod: Option[String], usedCriteria: Int, methodLQ: Option[Int], lqValue: Option[Double])
