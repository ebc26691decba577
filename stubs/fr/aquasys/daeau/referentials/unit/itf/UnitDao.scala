// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.unit.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.unit.model.UnitLight
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  /** The unit of that code, if there is one. */
  def getUnit(code: String): Option[UnitLight]

  /** Every unit, by code. */
  def getAllLight(): Seq[UnitLight]

  /** Every unit, by code. */
  def getAll: Seq[UnitLight]
}

class AnormUnitDao @Inject()(database: Database) extends UnitDao {
  def getUnit(code: String): Option[UnitLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom, symbole FROM analyses_unites WHERE code = $code LIMIT 1".as(UnitLight.parser.singleOpt)
  }

  def getAllLight(): Seq[UnitLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom, symbole FROM analyses_unites WHERE code IS NOT NULL ORDER BY code".as(UnitLight.parser.*)
  }

  def getAll: Seq[UnitLight] = getAllLight()
}
