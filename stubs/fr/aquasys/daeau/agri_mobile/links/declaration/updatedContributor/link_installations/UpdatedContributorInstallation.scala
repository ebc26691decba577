// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.link_installations

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A row of agri_declarations_intervenants_installations_maj: an owner that a declaration gives ("c"), changes ("u") or
 * removes ("d") on a point; isTemp when idContributor is a contact created in the declaration.
 */
case class UpdatedContributorInstallation(idSurvey: Long, idInstallation: Long, idContributor: Option[Long], mode: Option[String],
                                          isTemp: Option[Boolean])

object UpdatedContributorInstallation {
  val parser: RowParser[UpdatedContributorInstallation] = get[Long]("enqueteid") ~ get[Long]("codeinstallation") ~
    get[Option[Long]]("codeintervenant") ~ get[Option[String]]("mode") ~ get[Option[Boolean]]("codetemp") map {
    case idSurvey ~ idInstallation ~ idContributor ~ mode ~ isTemp => UpdatedContributorInstallation(idSurvey, idInstallation, idContributor, mode, isTemp)
  }
}
