// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.casing.DeclarationCasing
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.DeclarationTankWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisionalWithLinks

/**
 * A row of agri_declarations_pt_prel: a point of a declaration (stateCode 1 used, 2 not used, 3 closed), with the works and
 * tanks that the declaration changes, its requested usages (link_usages) and its real usages of the current year
 * (link_usagesCurrent).
 */
case class DeclarationInstallationWithLinks(idSurvey: Long, idExploitation: Long, idInstallation: Long, stateCode: Option[Int],
                                            link_sampleCasings: Option[Seq[DeclarationCasing]] = None,
                                            link_sampleTanks: Option[Seq[DeclarationTankWithLinks]] = None,
                                            link_usages: Option[Seq[InstallationUsageProvisionalWithLinks]] = None,
                                            link_usagesCurrent: Option[Seq[InstallationUsageProvisionalWithLinks]] = None)

object DeclarationInstallationWithLinks {
  val parser: RowParser[DeclarationInstallationWithLinks] = get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~
    get[Long]("codeinstallation") ~ get[Option[Int]]("codeetat") map {
    case idSurvey ~ idExploitation ~ idInstallation ~ stateCode => DeclarationInstallationWithLinks(idSurvey, idExploitation, idInstallation, stateCode)
  }
}
