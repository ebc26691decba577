// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.variousMateriel

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMaterielType
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormVariousMaterielTypeDao])
trait VariousMaterielTypeDao {
  /** The materiel type of that code, or None. */
  def getVariousMaterielType(id: Int): Option[VariousMaterielType]
}

class AnormVariousMaterielTypeDao @Inject()(database: Database) extends VariousMaterielTypeDao {
  def getVariousMaterielType(id: Int): Option[VariousMaterielType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_divers_types WHERE typedivers = $id LIMIT 1".as(VariousMaterielType.parser.singleOpt)
  }
}
