// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_prel_usages_previ: a usage declared on a point, with its requested yearly volume. */
case class InstallationUsageProvisional(idInstallation: Long, requestedYearVolume: Option[Double])

object InstallationUsageProvisional {
  val parser: RowParser[InstallationUsageProvisional] = {
    get[Long]("codeinstallation") ~ get[Option[Double]]("volumedemandeannuel") map {
      case idInstallation ~ requestedYearVolume => InstallationUsageProvisional(idInstallation, requestedYearVolume)
    }
  }
}
