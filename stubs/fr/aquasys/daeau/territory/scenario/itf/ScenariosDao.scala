// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.scenario.model.{Scenario, ScenarioObjectif, ScenarioObjectifRef, ScenarioRegleRotation}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormScenariosDao])
trait ScenariosDao {
  /** The scenario with its results, objectives and rotation rules. */
  def get(id: Int): Option[Scenario]
}

class AnormScenariosDao @Inject()(database: Database, scenariosResultDao: ScenariosResultDao) extends ScenariosDao {
  def get(id: Int): Option[Scenario] = database.withConnection { implicit c =>
    SQL"SELECT * FROM scenarios WHERE id = $id".as(Scenario.parser.singleOpt).map { scenario =>
      val objectifs = SQL"SELECT * FROM scenarios_objectifs WHERE scid = $id ORDER BY id".as(ScenarioObjectif.parser.*).map(o =>
        o.copy(objectifRef = SQL"SELECT * FROM scenarios_objectifs_refs WHERE idobjectif = ${o.id}".as(ScenarioObjectifRef.parser.*)))
      def rules(ruleType: String) =
        SQL"SELECT * FROM scenarios_regles_rotation WHERE scid = $id AND typeregle = $ruleType".as(ScenarioRegleRotation.parser.*)
      scenario.copy(results = scenariosResultDao.get(id), objectifs = objectifs, constraintsEco = rules("ECO"), constraintsAB = rules("AB"))
    }
  }
}
