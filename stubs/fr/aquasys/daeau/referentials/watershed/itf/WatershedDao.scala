// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watershed.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormWatershedDao])
trait WatershedDao {
  /** Every watershed, by id. */
  def getAll(): Seq[Watershed]

  /** The watershed of that id, or None. */
  def get(id: Double): Option[Watershed]
}

class AnormWatershedDao @Inject()(database: Database) extends WatershedDao {
  def getAll(): Seq[Watershed] = database.withConnection { implicit c =>
    SQL"SELECT codebv, nom, code FROM bassins_versants ORDER BY codebv".as(Watershed.parser.*)
  }

  def get(id: Double): Option[Watershed] = database.withConnection { implicit c =>
    SQL"SELECT codebv, nom, code FROM bassins_versants WHERE codebv = $id".as(Watershed.parser.singleOpt)
  }
}
