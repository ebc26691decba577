// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedCounter

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject

@ImplementedBy(classOf[AnormUpdatedCounterDao])
trait UpdatedCounterDao {
  /** The counters that the declaration (survey and exploitation) changes. */
  def getUpdatedCounters(idSurvey: Long, idExploitation: Long)(implicit c: Connection): Seq[UpdatedCounter]
}

class AnormUpdatedCounterDao @Inject()() extends UpdatedCounterDao {
  def getUpdatedCounters(idSurvey: Long, idExploitation: Long)(implicit c: Connection): Seq[UpdatedCounter] =
    SQL"SELECT * FROM agri_declarations_compteurs_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation ORDER BY idmateriel"
      .as(UpdatedCounter.parser.*)
}
