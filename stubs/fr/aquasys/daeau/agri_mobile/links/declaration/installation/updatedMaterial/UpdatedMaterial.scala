// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.updatedMaterial

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A row of agri_declarations_mat_maj: a materiel that the declaration adds ("c"), updates ("u") or removes ("d") on a point.
 * A pump has no idMatAttachment; a counter's idMatAttachment is the pump it is on.
 */
case class UpdatedMaterial(idSurvey: Long, idExploitation: Long, idInstallation: Long, idMat: Option[Long],
                           idMatAttachment: Option[Long], mode: Option[String])

object UpdatedMaterial {
  val parser: RowParser[UpdatedMaterial] = get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~ get[Long]("codeinstallationrattachement") ~
    get[Option[Long]]("idmateriel") ~ get[Option[Long]]("idmaterielrattachement") ~ get[Option[String]]("mode") map {
    case idSurvey ~ idExploitation ~ idInstallation ~ idMat ~ idMatAttachment ~ mode =>
      UpdatedMaterial(idSurvey, idExploitation, idInstallation, idMat, idMatAttachment, mode)
  }
}
