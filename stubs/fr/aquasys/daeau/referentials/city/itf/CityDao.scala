// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.city.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.city.model.CityLight
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  /** Every town, by code. */
  def getAllLight(): Seq[CityLight]

  /** The town of that code, if there is one. */
  def get(code: String): Option[CityLight]
}

class AnormCityDao @Inject()(database: Database) extends CityDao {
  def getAllLight(): Seq[CityLight] = database.withConnection { implicit c =>
    SQL"SELECT codecommune, nom FROM communes WHERE codecommune IS NOT NULL ORDER BY codecommune".as(CityLight.parser.*)
  }

  def get(code: String): Option[CityLight] = database.withConnection { implicit c =>
    SQL"SELECT codecommune, nom FROM communes WHERE codecommune = $code LIMIT 1".as(CityLight.parser.singleOpt)
  }
}
