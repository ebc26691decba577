// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contact

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of contacts. */
case class Contact(id: Int, name: Option[String] = None, address: Option[String] = None, postalBox: Option[String] = None,
                   cityCode: Option[String] = None, phoneTel: Option[String] = None, fax: Option[String] = None,
                   bankCode: Option[String] = None, desktopTel: Option[String] = None, mobile: Option[String] = None,
                   email: Option[String] = None, socialReason: Option[String] = None, title: Option[String] = None,
                   phoneTelSecond: Option[String] = None, comment: Option[String] = None, cedexCode: Option[String] = None,
                   additionalAddress: Option[String] = None, civility: Option[Int] = None, birthdate: Option[DateTime] = None)

object Contact {
  val parser: RowParser[Contact] = {
    get[Int]("codecontact") ~ get[Option[String]]("nom") ~ get[Option[String]]("adresse") ~
      get[Option[String]]("codepostal") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("telephone") ~
      get[Option[String]]("fax") ~ get[Option[String]]("comptebancaire") ~ get[Option[String]]("telbureau") ~
      get[Option[String]]("telportable") ~ get[Option[String]]("email") ~ get[Option[String]]("raisonsocial") ~
      get[Option[String]]("titre") ~ get[Option[String]]("telephone2") ~ get[Option[String]]("commentaire") ~
      get[Option[String]]("codecedex") ~ get[Option[String]]("complementadresse") ~ get[Option[Int]]("civilite") ~
      get[Option[DateTime]]("datenaissance") map {
      case id ~ name ~ address ~ postalBox ~ cityCode ~ phoneTel ~ fax ~ bankCode ~ desktopTel ~ mobile ~ email ~
        socialReason ~ title ~ phoneTelSecond ~ comment ~ cedexCode ~ additionalAddress ~ civility ~ birthdate =>
        Contact(id, name, address, postalBox, cityCode, phoneTel, fax, bankCode, desktopTel, mobile, email,
          socialReason, title, phoneTelSecond, comment, cedexCode, additionalAddress, civility, birthdate)
    }
  }
}
