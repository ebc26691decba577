// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.model.TerritoireUtilisateur
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTerritoiresUtilisateursDao])
trait TerritoiresUtilisateursDao {
  /** The users of the territory. */
  def get(tid: Int): Seq[TerritoireUtilisateur]
}

class AnormTerritoiresUtilisateursDao @Inject()(database: Database) extends TerritoiresUtilisateursDao {
  def get(tid: Int): Seq[TerritoireUtilisateur] = database.withConnection { implicit c =>
    SQL"SELECT tid, login FROM territoires_utilisateurs WHERE tid = $tid".as(TerritoireUtilisateur.parser.*)
  }
}
