// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.support.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A support of the analyses: a row of analyses_supports. */
case class SupportLight(code: String, name: Option[String])

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao {
  def getAllLight(): Seq[SupportLight]
}

class AnormSupportDao @Inject()(database: Database) extends SupportDao {
  def getAllLight(): Seq[SupportLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom FROM analyses_supports ORDER BY code".as(get[String]("code") ~ get[Option[String]]("nom") map {
      case code ~ name => SupportLight(code, name)
    } *)
  }
}
