// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.RuleScenario
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormRulesScenariosDao])
trait RulesScenariosDao {
  /** All the rules, on the caller's connection. */
  def getAllWC(implicit c: Connection): Seq[RuleScenario]
}

class AnormRulesScenariosDao @Inject()(database: Database) extends RulesScenariosDao {

  def getAllWC(implicit c: Connection): Seq[RuleScenario] =
    SQL"SELECT * FROM agri_pars_regles ORDER BY id".as(RuleScenario.parser.*)
}
