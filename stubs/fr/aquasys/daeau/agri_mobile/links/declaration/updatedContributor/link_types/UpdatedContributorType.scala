// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.link_types

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor

/**
 * A row of agri_declarations_intervenants_roles_maj: a role (contributorType, -1 the legal user) that a declaration gives
 * ("c"), changes ("u") or removes ("d"); isTemp when idContributor is a contact created in the declaration.
 */
case class UpdatedContributorType(idExploitation: Long, idContributor: Option[Long], contributorType: Int, mode: Option[String],
                                  isTemp: Option[Boolean])

object UpdatedContributorType {
  val parser: RowParser[UpdatedContributorType] = get[Long]("codeexploitation") ~ get[Option[Long]]("codeintervenant") ~
    get[Option[Int]]("typeintervenant") ~ get[Option[String]]("mode") ~ get[Option[Boolean]]("codetemp") map {
    case idExploitation ~ idContributor ~ contributorType ~ mode ~ isTemp =>
      UpdatedContributorType(idExploitation, idContributor, contributorType.getOrElse(0), mode, isTemp)
  }

  /** The role that an exploitation's contact holds, as an unchanged role. */
  def toContributorType(contributor: ExploitationContributor): UpdatedContributorType =
    UpdatedContributorType(contributor.idExploitation, contributor.contactCode.map(_.toLong), contributor.contributorType.getOrElse(0),
      None, Some(false))
}
