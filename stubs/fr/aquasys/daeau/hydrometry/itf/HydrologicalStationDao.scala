// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.hydrometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.hydrometry.model.{HydroStation, HydroStationLight}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  def get(id: Int): Option[HydroStation]

  /** The hydrometric stations of those ids, light, by id. */
  def getAll(ids: Seq[Int]): Seq[HydroStationLight]
}

class AnormHydrologicalStationDao @Inject()(database: Database) extends HydrologicalStationDao {
  def get(id: Int): Option[HydroStation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM stations_hydro WHERE codestation = $id".as(HydroStation.parser.singleOpt)
  }

  def getAll(ids: Seq[Int]): Seq[HydroStationLight] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"""SELECT codestation, codehydro, nom, x, y, typeprojection, codecommune FROM stations_hydro
          WHERE codestation IN ($ids) ORDER BY codestation"""
      .as(HydroStationLight.parser.*)
  }
}
