// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * The catchment settings (a row of aep_captages_parametrage): the nitrate threshold, the pesticide thresholds by substance (1)
 * and on the sum (2), the code of a threshold list with specific values by parameter, how values under the quantification
 * limit count in averages (methodLQ, lqValue, see AnalysisUtil.calculateAverage), the pesticide parameters, the parameters
 * summed as "total pesticides", and the producers whose analyses are left out.
 */
case class CatchmentParam(thresholdNitrates: Option[Double], thresholdPesticides1: Option[Double], thresholdPesticides2: Option[Double],
                          specificThreshold: Option[String], calculationMethod: Option[String], methodLQ: Option[Int],
                          lqValue: Option[Double], pesticides: Seq[String], listSumPesticides: Seq[String], excludeProducers: Seq[Int])

object CatchmentParam {
  val parser: RowParser[CatchmentParam] = get[Option[Double]]("seuilnitrates") ~ get[Option[Double]]("seuilpesticides1") ~
    get[Option[Double]]("seuilpesticides2") ~ get[Option[String]]("seuilspecifique") ~ get[Option[String]]("methodecalcul") ~
    get[Option[Int]]("methodelq") ~ get[Option[Double]]("valeurlq") ~ get[Option[Array[String]]]("pesticides") ~
    get[Option[Array[String]]]("sommepesticides") ~ get[Option[Array[Int]]]("producteursexclus") map {
    case nitrates ~ pesticides1 ~ pesticides2 ~ specific ~ method ~ methodLQ ~ lqValue ~ pesticides ~ sum ~ excluded =>
      CatchmentParam(nitrates, pesticides1, pesticides2, specific, method, methodLQ, lqValue, pesticides.toSeq.flatten,
        sum.toSeq.flatten, excluded.toSeq.flatten)
  }
}
