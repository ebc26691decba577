// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.central

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.output.CentralOutput
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMaterielCentralDao])
trait MaterielCentralDao {
  def getCentral(id: Int): Option[CentralOutput]
}

class AnormMaterielCentralDao @Inject()(database: Database) extends MaterielCentralDao {
  def getCentral(id: Int): Option[CentralOutput] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_centrales WHERE idcentrale = $id".as(get[Int]("idcentrale") ~ get[Option[String]]("numeroserie") ~ get[Option[Int]]("typecentrale") ~
      get[Option[Int]]("codefournisseur") map { case id ~ serial ~ centralType ~ provider => CentralOutput(id, serial, centralType, provider) } singleOpt)
  }
}
