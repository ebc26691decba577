// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.cultures.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.cultures.model.Culture
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCulturesDao])
trait CulturesDao {
  def getAll: Seq[Culture]

  /** The crop of that id, or None. */
  def get(id: Int): Option[Culture]
}

class AnormCulturesDao @Inject()(database: Database) extends CulturesDao {
  def getAll: Seq[Culture] = database.withConnection { implicit c =>
    SQL"SELECT * FROM agri_cultures".as(Culture.parser.*)
  }

  def get(id: Int): Option[Culture] = database.withConnection { implicit c =>
    SQL"SELECT * FROM agri_cultures WHERE cid = $id LIMIT 1".as(Culture.parser.singleOpt)
  }
}
