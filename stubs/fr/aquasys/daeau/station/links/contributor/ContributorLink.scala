// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.contributor

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A contributor (intervenants) of a station in a role (contributorType) until endDate, with its contact and the reference it gives the station. */
case class ContributorLink(idContributor: Option[Int], contactCode: Option[Int], contributorType: Option[Int], internalReference: Option[String], endDate: Option[DateTime])

object ContributorLink {
  val parser: RowParser[ContributorLink] = get[Option[Int]]("codeintervenant") ~ get[Option[Int]]("codecontact") ~ get[Option[Int]]("typeintervenant") ~
    get[Option[String]]("referenceinterne") ~ get[Option[DateTime]]("datefin") map {
    case contributor ~ contact ~ contributorType ~ reference ~ end => ContributorLink(contributor, contact, contributorType, reference, end)
  }
}
