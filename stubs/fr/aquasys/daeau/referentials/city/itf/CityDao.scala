// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.city.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.city.model.{City, CityLight}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  /** The town of that INSEE code, or None. */
  def get(code: String): Option[City]

  /** Every town, by code. */
  def getAllLight(): Seq[CityLight]
}

class AnormCityDao @Inject()(database: Database) extends CityDao {
  def get(code: String): Option[City] = database.withConnection { implicit c =>
    SQL"SELECT codecommune, nom FROM communes WHERE codecommune = $code LIMIT 1".as(City.parser.singleOpt)
  }

  def getAllLight(): Seq[CityLight] = database.withConnection { implicit c =>
    SQL"SELECT codecommune, nom FROM communes WHERE codecommune IS NOT NULL ORDER BY codecommune".as(CityLight.parser.*)
  }
}
