// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of intervenants (a contributor: an organisation or a person). */
case class Contributor(id: Int, name: Option[String] = None, sandre: Option[String] = None, siret: Option[String] = None,
                       structureType: Option[Int] = None, cityCode: Option[String] = None, postalCode: Option[String] = None,
                       road: Option[String] = None, addressComplement: Option[String] = None, email: Option[String] = None,
                       phoneTel: Option[String] = None, mobile: Option[String] = None, fax: Option[String] = None,
                       department: Option[String] = None, legalRepresentative: Option[Long] = None, mnemonique: Option[String] = None,
                       phoneTelSecond: Option[String] = None, postalBox: Option[String] = None)

object Contributor {
  val parser: RowParser[Contributor] = {
    get[Int]("codeintervenant") ~ get[Option[String]]("nom") ~ get[Option[String]]("codesandre") ~
      get[Option[String]]("siret") ~ get[Option[Int]]("typestructure") ~ get[Option[String]]("codecommune") ~
      get[Option[String]]("codepostal") ~ get[Option[String]]("rue") ~ get[Option[String]]("complementadresse") ~
      get[Option[String]]("email") ~ get[Option[String]]("telephone") ~ get[Option[String]]("portable") ~
      get[Option[String]]("fax") ~ get[Option[String]]("service") ~ get[Option[Long]]("representantlegal") ~
      get[Option[String]]("mnemonique") ~ get[Option[String]]("telephone2") ~ get[Option[String]]("boitepostale") map {
      case id ~ name ~ sandre ~ siret ~ structureType ~ cityCode ~ postalCode ~ road ~ addressComplement ~ email ~
        phoneTel ~ mobile ~ fax ~ department ~ legalRepresentative ~ mnemonique ~ phoneTelSecond ~ postalBox =>
        Contributor(id, name, sandre, siret, structureType, cityCode, postalCode, road, addressComplement, email,
          phoneTel, mobile, fax, department, legalRepresentative, mnemonique, phoneTelSecond, postalBox)
    }
  }
}
