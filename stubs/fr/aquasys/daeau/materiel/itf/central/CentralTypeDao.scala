// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.central

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.output.MaterielType
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCentralTypeDao])
trait CentralTypeDao {
  def getCentralType(id: Int): Option[MaterielType]
}

class AnormCentralTypeDao @Inject()(database: Database) extends CentralTypeDao {
  def getCentralType(id: Int): Option[MaterielType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_centrales_types WHERE id = $id".as(get[Int]("id") ~ get[Option[String]]("nom") map { case id ~ name => MaterielType(id, name) } singleOpt)
  }
}
