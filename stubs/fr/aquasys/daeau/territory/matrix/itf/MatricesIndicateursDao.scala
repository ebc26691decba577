// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.matrix.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.matrix.model.MatricesIndicateurs
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMatricesIndicateursDao])
trait MatricesIndicateursDao {
  /** The indicators of the matrix. */
  def get(mid: Int): Seq[MatricesIndicateurs]
}

class AnormMatricesIndicateursDao @Inject()(database: Database) extends MatricesIndicateursDao {
  def get(mid: Int): Seq[MatricesIndicateurs] = database.withConnection { implicit c =>
    SQL"SELECT mid, iid FROM matrices_indicateurs WHERE mid = $mid ORDER BY iid".as(MatricesIndicateurs.parser.*)
  }
}
