// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject

@ImplementedBy(classOf[AnormUpdatedContributorDao])
trait UpdatedContributorDao {
  /** The contacts that the survey's declarations change or create. */
  def getUpdatedContributors(idSurvey: Long)(implicit c: Connection): Seq[UpdatedContributorWithLinks]
}

class AnormUpdatedContributorDao @Inject()() extends UpdatedContributorDao {
  def getUpdatedContributors(idSurvey: Long)(implicit c: Connection): Seq[UpdatedContributorWithLinks] =
    SQL"SELECT * FROM agri_declarations_intervenants_maj WHERE enqueteid = $idSurvey ORDER BY codeintervenant, codetemp"
      .as(UpdatedContributorWithLinks.parser.*)
}
