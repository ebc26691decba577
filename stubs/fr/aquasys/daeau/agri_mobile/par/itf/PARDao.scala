// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.{LinkScenarioRule, PARScenario, RuleScenario, ScenarioRuleData}
import fr.aquasys.daeau.agri_mobile.par.domain.{PAR, PARSurvey}
import fr.aquasys.daeau.referentials.cultures.model.CultureVentilation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPARDao])
trait PARDao {
  /** The PAR with its surveys and scenarios, or None when it does not exist. */
  def getPAR(id: Long): Option[PAR]

  /**
   * The volumes that the scenario attributes to each point, on the caller's connection. Only the first
   * element of the maker's tuple is used by this project, so the stand-in returns that one alone: the
   * scenario's rows of agri_pars_scenarios_resultats. It does not apply the rules itself.
   */
  def getDatasScenario(idScenario: Long, idPAR: Long, managementCode: Option[Int], linkRules: Seq[LinkScenarioRule],
                       rulesSkimming: Option[Seq[RuleScenario]], rulesArbitration: Option[Seq[RuleScenario]],
                       par: Option[PAR], culturesVentilations: Option[Seq[CultureVentilation]])
                      (implicit c: Connection): Tuple1[Seq[ScenarioRuleData]]
}

class AnormPARDao @Inject()(database: Database) extends PARDao {

  def getPAR(id: Long): Option[PAR] = database.withConnection { implicit c =>
    SQL"SELECT id FROM agri_pars WHERE id = $id".as(SqlParser.long("id").singleOpt).map { idPAR =>
      val surveys = SQL"SELECT * FROM agri_pars_enquetes WHERE idpar = $idPAR".as(PARSurvey.parser.*)
      val scenarios = SQL"SELECT * FROM agri_pars_scenarios WHERE idpar = $idPAR ORDER BY id".as(PARScenario.parser.*)
      PAR(idPAR, Some(surveys), Some(scenarios))
    }
  }

  def getDatasScenario(idScenario: Long, idPAR: Long, managementCode: Option[Int], linkRules: Seq[LinkScenarioRule],
                       rulesSkimming: Option[Seq[RuleScenario]], rulesArbitration: Option[Seq[RuleScenario]],
                       par: Option[PAR], culturesVentilations: Option[Seq[CultureVentilation]])
                      (implicit c: Connection): Tuple1[Seq[ScenarioRuleData]] =
    Tuple1(SQL"SELECT * FROM agri_pars_scenarios_resultats WHERE idscenario = $idScenario".as(ScenarioRuleData.parser.*))
}
