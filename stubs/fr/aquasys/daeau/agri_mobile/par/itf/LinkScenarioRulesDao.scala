// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.LinkScenarioRule
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormLinkScenarioRulesDao])
trait LinkScenarioRulesDao {
  /** The rules that the scenario applies, on the caller's connection. */
  def getLinkScenarioRulesWC(idScenario: Long)(implicit c: Connection): Seq[LinkScenarioRule]
}

class AnormLinkScenarioRulesDao @Inject()(database: Database) extends LinkScenarioRulesDao {

  def getLinkScenarioRulesWC(idScenario: Long)(implicit c: Connection): Seq[LinkScenarioRule] =
    SQL"SELECT * FROM agri_pars_scenarios_regles WHERE idscenario = $idScenario".as(LinkScenarioRule.parser.*)
}
