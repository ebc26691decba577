// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.model.TerritoireData
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTerritoiresConduitesDao])
trait TerritoiresConduitesDao {
  /** The driving modes of the territory. */
  def get(tid: Int): Seq[TerritoireData]
}

class AnormTerritoiresConduitesDao @Inject()(database: Database) extends TerritoiresConduitesDao {
  def get(tid: Int): Seq[TerritoireData] = database.withConnection { implicit c =>
    SQL"SELECT tid, mcid AS dataid FROM territoires_conduites WHERE tid = $tid".as(TerritoireData.parser.*)
  }
}
