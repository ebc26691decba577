// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorLight, ContributorWithLinks}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  /** The contributor with the name of its town, or None. */
  def getWithId(id: Int): Option[ContributorWithLinks]

  /** Every contributor, by id. */
  def getAllLight(): Seq[ContributorLight]

  /** The contributor of that code (its id, as text), or None. */
  def get(code: String): Option[Contributor]
}

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
  def getWithId(id: Int): Option[ContributorWithLinks] = database.withConnection { implicit c =>
    SQL"""SELECT i.*, c.nom AS nomcommune FROM intervenants i LEFT JOIN communes c ON c.codecommune = i.codecommune
          WHERE i.codeintervenant = $id LIMIT 1"""
      .as((Contributor.parser ~ SqlParser.get[Option[String]]("nomcommune")).map { case contributor ~ city => ContributorWithLinks(contributor, city) }.singleOpt)
  }

  def getAllLight(): Seq[ContributorLight] = database.withConnection { implicit c =>
    SQL"SELECT codeintervenant, nom FROM intervenants ORDER BY codeintervenant".as(SqlParser.get[Option[Int]]("codeintervenant") ~
      SqlParser.get[Option[String]]("nom") map { case id ~ name => ContributorLight(id, name) } *)
  }

  def get(code: String): Option[Contributor] = database.withConnection { implicit c =>
    SQL"SELECT * FROM intervenants WHERE codeintervenant::text = $code".as(Contributor.parser.singleOpt)
  }
}
