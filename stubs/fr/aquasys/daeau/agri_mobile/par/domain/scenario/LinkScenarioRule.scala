// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.domain.scenario

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_pars_scenarios_regles: a rule applied by a scenario. */
case class LinkScenarioRule(idScenario: Long, idRule: Long)

object LinkScenarioRule {
  val parser: RowParser[LinkScenarioRule] = {
    get[Long]("idscenario") ~ get[Long]("idregle") map {
      case idScenario ~ idRule => LinkScenarioRule(idScenario, idRule)
    }
  }
}
