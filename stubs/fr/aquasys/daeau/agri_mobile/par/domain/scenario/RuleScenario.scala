// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.domain.scenario

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_pars_regles: a rule that scenarios apply, of type "ecremage" or "arbitrage". */
case class RuleScenario(id: Long, ruleType: String)

object RuleScenario {
  val parser: RowParser[RuleScenario] = {
    get[Long]("id") ~ get[String]("typeregle") map {
      case id ~ ruleType => RuleScenario(id, ruleType)
    }
  }
}
