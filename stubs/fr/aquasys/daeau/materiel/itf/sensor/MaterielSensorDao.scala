// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.sensor

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.output.SensorOutput
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMaterielSensorDao])
trait MaterielSensorDao {
  def getSensor(id: Int): Option[SensorOutput]
}

class AnormMaterielSensorDao @Inject()(database: Database) extends MaterielSensorDao {
  def getSensor(id: Int): Option[SensorOutput] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_capteurs WHERE idcapteur = $id".as(get[Int]("idcapteur") ~ get[Option[String]]("numeroserie") ~ get[Option[Int]]("typecapteur") ~
      get[Option[Int]]("codefournisseur") map { case id ~ serial ~ sensorType ~ provider => SensorOutput(id, serial, sensorType, provider) } singleOpt)
  }
}
