// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedPump

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject

@ImplementedBy(classOf[AnormUpdatedPumpDao])
trait UpdatedPumpDao {
  /** The pumps that the declaration (survey and exploitation) changes. */
  def getUpdatedPumps(idSurvey: Long, idExploitation: Long)(implicit c: Connection): Seq[UpdatedPump]
}

class AnormUpdatedPumpDao @Inject()() extends UpdatedPumpDao {
  def getUpdatedPumps(idSurvey: Long, idExploitation: Long)(implicit c: Connection): Seq[UpdatedPump] =
    SQL"SELECT * FROM agri_declarations_pompes_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation ORDER BY idmateriel"
      .as(UpdatedPump.parser.*)
}
