/*
 * Looks up a commune's name from its code.
 */
package dao

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import dao.itf.CityDao
import javax.inject.Inject
import play.api.db.Database

class AnormCityDao @Inject()(implicit database: Database) extends CityDao {

  /**
    * @inheritdoc
    */
  override def getCityName(towncode: Option[String]): Option[String] = {
    database.withConnection { implicit c: Connection =>
      // A None code is bound as SQL NULL, which equality never matches, so the result is None.
      SQL"SELECT nom FROM communes WHERE codecommune = $towncode".as(scalar[String].singleOpt)
    }
  }
}
