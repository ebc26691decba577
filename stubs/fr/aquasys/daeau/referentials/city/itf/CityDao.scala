// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.city.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A city: a row of communes, by its INSEE code. */
case class City(code: String, name: Option[String])

object City {
  val parser: RowParser[City] = get[String]("codecommune") ~ get[Option[String]]("nom") map {
    case code ~ name => City(code, name)
  }
}

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def get(code: String): Option[City]
}

class AnormCityDao @Inject()(database: Database) extends CityDao {
  def get(code: String): Option[City] = database.withConnection { implicit c =>
    SQL"SELECT codecommune, nom FROM communes WHERE codecommune = $code LIMIT 1".as(City.parser.singleOpt)
  }
}
