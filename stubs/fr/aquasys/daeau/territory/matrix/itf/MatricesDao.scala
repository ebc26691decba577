// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.matrix.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.matrix.model.MatricesOutput
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMatricesDao])
trait MatricesDao {
  def get(mid: Int): Option[MatricesOutput]
}

class AnormMatricesDao @Inject()(database: Database) extends MatricesDao {
  def get(mid: Int): Option[MatricesOutput] = database.withConnection { implicit c =>
    SQL"SELECT mid, tid FROM matrices WHERE mid = $mid".as(MatricesOutput.parser.singleOpt)
  }
}
