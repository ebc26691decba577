// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.domain.scenario

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A row of agri_pars_scenarios_resultats: the volumes that a scenario attributes to one point of an
 * exploitation, in the year, in low water and out of low water.
 */
case class ScenarioRuleData(idExploitation: Long, idInstallation: Long, volumeImpacted: Option[Double],
                            volumeImpactedLowWater: Option[Double], volumeImpactedNotlowWater: Option[Double])

object ScenarioRuleData {
  val parser: RowParser[ScenarioRuleData] = {
    get[Long]("codeexploitation") ~ get[Long]("codeinstallation") ~ get[Option[Double]]("volumeimpacte") ~
      get[Option[Double]]("volumeimpacteetiage") ~ get[Option[Double]]("volumeimpactehorsetiage") map {
      case idExploitation ~ idInstallation ~ volumeImpacted ~ volumeImpactedLowWater ~ volumeImpactedNotlowWater =>
        ScenarioRuleData(idExploitation, idInstallation, volumeImpacted, volumeImpactedLowWater, volumeImpactedNotlowWater)
    }
  }
}
