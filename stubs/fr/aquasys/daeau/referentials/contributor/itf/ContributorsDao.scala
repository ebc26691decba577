// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contributor.model.ContributorWithLinks
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getWithId(id: Int): Option[ContributorWithLinks]
}

class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
  def getWithId(id: Int): Option[ContributorWithLinks] = database.withConnection { implicit c =>
    SQL"SELECT codeintervenant, nom FROM intervenants WHERE codeintervenant = $id".as(ContributorWithLinks.parser.singleOpt)
  }
}
