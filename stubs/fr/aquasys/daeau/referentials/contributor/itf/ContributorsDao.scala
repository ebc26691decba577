// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contributor.model.{ContributorLight, ContributorWithLinks}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getWithId(id: Int): Option[ContributorWithLinks]

  def getAllLight(): Seq[ContributorLight]
}

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
  def getWithId(id: Int): Option[ContributorWithLinks] = database.withConnection { implicit c =>
    SQL"SELECT * FROM intervenants WHERE codeintervenant = $id".as(ContributorWithLinks.parser.singleOpt)
  }

  def getAllLight(): Seq[ContributorLight] = database.withConnection { implicit c =>
    SQL"SELECT codeintervenant, nom FROM intervenants ORDER BY codeintervenant".as(get[Option[Int]]("codeintervenant") ~
      get[Option[String]]("nom") map { case id ~ name => ContributorLight(id, name) } *)
  }
}
