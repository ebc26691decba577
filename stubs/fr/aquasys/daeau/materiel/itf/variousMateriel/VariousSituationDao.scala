// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.variousMateriel

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousSituation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormVariousSituationDao])
trait VariousSituationDao {
  /** The situations of that piece of materiel. */
  def getVariousSituations(id: Int): Seq[VariousSituation]

  /** Its situation that starts last, or None. */
  def getLastVariousSituation(id: Int): Option[VariousSituation]
}

class AnormVariousSituationDao @Inject()(database: Database) extends VariousSituationDao {
  def getVariousSituations(id: Int): Seq[VariousSituation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_divers_situations WHERE id = $id".as(VariousSituation.parser.*)
  }

  def getLastVariousSituation(id: Int): Option[VariousSituation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM mat_divers_situations WHERE id = $id ORDER BY datesituation DESC NULLS LAST LIMIT 1".as(VariousSituation.parser.singleOpt)
  }
}
