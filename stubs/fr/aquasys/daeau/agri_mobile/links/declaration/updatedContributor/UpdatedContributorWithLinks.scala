// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A row of agri_declarations_intervenants_maj: a contact as a survey's declaration changes it (idContributor) or creates it
 * (idContributorTemp); contactType 1 is the operator, 2 a contact.
 */
case class UpdatedContributorWithLinks(idSurvey: Long, idContributor: Option[Long], idContributorTemp: Option[Long],
                                       contactType: Option[Int], name: Option[String], cityCode: Option[String],
                                       postalBox: Option[String], road: Option[String], addressComplement: Option[String],
                                       email: Option[String], phoneTel: Option[String], mobile: Option[String], fax: Option[String])

object UpdatedContributorWithLinks {
  val parser: RowParser[UpdatedContributorWithLinks] = {
    get[Long]("enqueteid") ~ get[Option[Long]]("codeintervenant") ~ get[Option[Long]]("codetemp") ~ get[Option[Int]]("typecontact") ~
      get[Option[String]]("nom") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("codepostal") ~
      get[Option[String]]("rue") ~ get[Option[String]]("complementadresse") ~ get[Option[String]]("email") ~
      get[Option[String]]("telephone") ~ get[Option[String]]("portable") ~ get[Option[String]]("fax") map {
      case idSurvey ~ idContributor ~ idContributorTemp ~ contactType ~ name ~ cityCode ~ postalBox ~ road ~ addressComplement ~
        email ~ phoneTel ~ mobile ~ fax =>
        UpdatedContributorWithLinks(idSurvey, idContributor, idContributorTemp, contactType, name, cityCode, postalBox, road,
          addressComplement, email, phoneTel, mobile, fax)
    }
  }
}
