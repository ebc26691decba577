// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.contributor.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorDao])
trait ContributorDao {
  /** The contributor (intervenants) of that id, with the codes that an ALNEBEX exchange names it by. */
  def getALNEBEX(id: Int): Option[ContributorALNEBEX]
}

class AnormContributorDao @Inject()(database: Database) extends ContributorDao {
  def getALNEBEX(id: Int): Option[ContributorALNEBEX] = database.withConnection { implicit c =>
    SQL"SELECT codeintervenant, nom, siret, codesandre FROM intervenants WHERE codeintervenant = $id".as(ContributorALNEBEX.parser.singleOpt)
  }
}
