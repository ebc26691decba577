// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.matrix.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.matrix.model.MatricesIndicateursValues
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMatricesIndicateursValuesDao])
trait MatricesIndicateursValuesDao {
  def getByMatriceId(mid: Int): Seq[MatricesIndicateursValues]
}

class AnormMatricesIndicateursValuesDao @Inject()(database: Database) extends MatricesIndicateursValuesDao {
  def getByMatriceId(mid: Int): Seq[MatricesIndicateursValues] = database.withConnection { implicit c =>
    SQL"SELECT * FROM matrices_indicateurs_valeurs WHERE mid = $mid ORDER BY zid, cid, mcid, iid".as(MatricesIndicateursValues.parser.*)
  }
}
