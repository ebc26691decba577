// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.hydrometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.hydrometry.model.HydroStation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  def get(id: Int): Option[HydroStation]
}

class AnormHydrologicalStationDao @Inject()(database: Database) extends HydrologicalStationDao {
  def get(id: Int): Option[HydroStation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM stations_hydro WHERE codestation = $id".as(HydroStation.parser.singleOpt)
  }
}
