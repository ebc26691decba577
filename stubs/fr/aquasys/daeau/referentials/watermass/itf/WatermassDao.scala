// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watermass.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.watermass.model.{Watermass, WatermassLight}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormWatermassDao])
trait WatermassDao {
  /** Every water mass, by code. */
  def getAllLight(): Seq[WatermassLight]

  /** The water mass of that code, or None. */
  def get(code: String): Option[Watermass]
}

class AnormWatermassDao @Inject()(database: Database) extends WatermassDao {
  def getAllLight(): Seq[WatermassLight] = database.withConnection { implicit c =>
    SQL"SELECT code_me, libelle FROM masses_eaux WHERE code_me IS NOT NULL ORDER BY code_me".as(WatermassLight.parser.*)
  }

  def get(code: String): Option[Watermass] = database.withConnection { implicit c =>
    SQL"SELECT code_me, code_europeen, libelle FROM masses_eaux WHERE code_me = $code LIMIT 1".as(Watermass.parser.singleOpt)
  }
}
