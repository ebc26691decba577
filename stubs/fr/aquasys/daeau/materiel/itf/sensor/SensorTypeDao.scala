// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.sensor

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.output.MaterielType
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSensorTypeDao])
trait SensorTypeDao {
  def getSensorType(id: Int): Option[MaterielType]
}

class AnormSensorTypeDao @Inject()(database: Database) extends SensorTypeDao {
  def getSensorType(id: Int): Option[MaterielType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_capteurs_types WHERE id = $id".as(get[Int]("id") ~ get[Option[String]]("nom") map { case id ~ name => MaterielType(id, name) } singleOpt)
  }
}
