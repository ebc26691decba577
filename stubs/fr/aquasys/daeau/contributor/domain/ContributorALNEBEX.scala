// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.contributor.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/** A contributor as an ALNEBEX exchange names it: by SIRET, else by Sandre code. */
case class ContributorALNEBEX(id: Double, name: Option[String], siret: Option[String], sandreCode: Option[String])

object ContributorALNEBEX {
  implicit val format: OFormat[ContributorALNEBEX] = Json.format[ContributorALNEBEX]

  val parser: RowParser[ContributorALNEBEX] = get[Double]("codeintervenant") ~ get[Option[String]]("nom") ~
    get[Option[String]]("siret") ~ get[Option[String]]("codesandre") map {
    case id ~ name ~ siret ~ sandreCode => ContributorALNEBEX(id, name, siret, sandreCode)
  }
}
