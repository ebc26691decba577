// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.model.TerritoireData
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTerritoiresZonesDao])
trait TerritoiresZonesDao {
  /** The zones of the territory. */
  def get(tid: Int): Seq[TerritoireData]
}

class AnormTerritoiresZonesDao @Inject()(database: Database) extends TerritoiresZonesDao {
  def get(tid: Int): Seq[TerritoireData] = database.withConnection { implicit c =>
    SQL"SELECT tid, zid AS dataid FROM territoires_zones WHERE tid = $tid".as(TerritoireData.parser.*)
  }
}
