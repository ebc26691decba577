// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.fraction.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A fraction of a support: a row of analyses_fractions. */
case class FractionLight(code: String, name: Option[String])

@ImplementedBy(classOf[AnormFractionDao])
trait FractionDao {
  def getAllLight(): Seq[FractionLight]
}

class AnormFractionDao @Inject()(database: Database) extends FractionDao {
  def getAllLight(): Seq[FractionLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom FROM analyses_fractions ORDER BY code".as(get[String]("code") ~ get[Option[String]]("nom") map {
      case code ~ name => FractionLight(code, name)
    } *)
  }
}
