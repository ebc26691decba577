// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.scenario.model.ResultValue
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormScenariosResultDao])
trait ScenariosResultDao {
  /** The results of the scenario. */
  def get(scenarioId: Int): Seq[ResultValue]
}

class AnormScenariosResultDao @Inject()(database: Database) extends ScenariosResultDao {
  def get(scenarioId: Int): Seq[ResultValue] = database.withConnection { implicit c =>
    SQL"SELECT * FROM scenarios_resultats WHERE scid = $scenarioId".as(ResultValue.parser.*)
  }
}
