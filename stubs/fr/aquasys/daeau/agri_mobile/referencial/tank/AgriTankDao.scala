// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.referencial.tank

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A row of agri_retenues_types: a type of tank. */
case class AgriTankType(id: Int, name: Option[String])

object AgriTankType {
  val parser: RowParser[AgriTankType] = get[Int]("id") ~ get[Option[String]]("nom") map {
    case id ~ name => AgriTankType(id, name)
  }
}

@ImplementedBy(classOf[AnormAgriTankDao])
trait AgriTankDao {
  /** The tank type of that id, or None. */
  def getAgriTanksType(id: Int): Option[AgriTankType]
}

class AnormAgriTankDao @Inject()(database: Database) extends AgriTankDao {
  def getAgriTanksType(id: Int): Option[AgriTankType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM agri_retenues_types WHERE id = $id LIMIT 1".as(AgriTankType.parser.singleOpt)
  }
}
