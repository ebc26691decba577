// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.unit.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A unit of the analyses: a row of analyses_unites. */
case class UnitLight(code: String, name: Option[String], symbol: Option[String])

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  def getAll: Seq[UnitLight]

  def getAllLight(): Seq[UnitLight]
}

class AnormUnitDao @Inject()(database: Database) extends UnitDao {
  def getAll: Seq[UnitLight] = getAllLight()

  def getAllLight(): Seq[UnitLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom, symbole FROM analyses_unites ORDER BY code"
      .as(get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("symbole") map {
        case code ~ name ~ symbol => UnitLight(code, name, symbol)
      } *)
  }
}
