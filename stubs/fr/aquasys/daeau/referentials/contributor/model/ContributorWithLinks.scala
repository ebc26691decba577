// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A contributor: a row of intervenants, with its codes (SIRET, Sandre), phones and address. */
case class ContributorWithLinks(id: Int, name: Option[String], mnemonique: Option[String] = None, siret: Option[String] = None,
                                sandre: Option[String] = None, phoneTel: Option[String] = None, phoneTelSecond: Option[String] = None,
                                fax: Option[String] = None, email: Option[String] = None, mobile: Option[String] = None,
                                postalBox: Option[String] = None, road: Option[String] = None, postalCode: Option[String] = None,
                                department: Option[String] = None, city: Option[String] = None, addressComplement: Option[String] = None)

object ContributorWithLinks {
  private def string(column: String) = get[Option[String]](column)

  val parser: RowParser[ContributorWithLinks] = get[Int]("codeintervenant") ~ string("nom") ~ string("mnemonique") ~ string("siret") ~
    string("codesandre") ~ string("telephone") ~ string("telephone2") ~ string("fax") ~ string("email") ~ string("portable") ~
    string("boitepostale") ~ string("rue") ~ string("codepostal") ~ string("departement") ~ string("ville") ~
    string("complementadresse") map {
    case id ~ name ~ mnemonique ~ siret ~ sandre ~ phone ~ phone2 ~ fax ~ email ~ mobile ~ postalBox ~ road ~ postalCode ~ department ~
      city ~ complement =>
      ContributorWithLinks(id, name, mnemonique, siret, sandre, phone, phone2, fax, email, mobile, postalBox, road, postalCode, department,
        city, complement)
  }
}
