// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.model.TerritoireData
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTerritoiresCulturesDao])
trait TerritoiresCulturesDao {
  /** The crops of the territory. */
  def get(tid: Int): Seq[TerritoireData]
}

class AnormTerritoiresCulturesDao @Inject()(database: Database) extends TerritoiresCulturesDao {
  def get(tid: Int): Seq[TerritoireData] = database.withConnection { implicit c =>
    SQL"SELECT tid, cid AS dataid FROM territoires_cultures WHERE tid = $tid".as(TerritoireData.parser.*)
  }
}
