// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.updatedMaterial

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject

@ImplementedBy(classOf[AnormUpdatedMaterialDao])
trait UpdatedMaterialDao {
  /** The materiel changes of the declaration (survey and exploitation) on the point. */
  def getUpdatedMaterialsWC(idSurvey: Long, idExploitation: Long, idInstallation: Long)(implicit c: Connection): Seq[UpdatedMaterial]
}

class AnormUpdatedMaterialDao @Inject()() extends UpdatedMaterialDao {
  def getUpdatedMaterialsWC(idSurvey: Long, idExploitation: Long, idInstallation: Long)(implicit c: Connection): Seq[UpdatedMaterial] =
    SQL"""SELECT * FROM agri_declarations_mat_maj WHERE enqueteid = $idSurvey AND codeexploitation = $idExploitation
          AND codeinstallationrattachement = $idInstallation ORDER BY idmateriel""".as(UpdatedMaterial.parser.*)
}
