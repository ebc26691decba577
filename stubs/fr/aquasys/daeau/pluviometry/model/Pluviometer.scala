// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.pluviometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A pluviometer: a row of pluviometres. */
case class Pluviometer(id: Double, code: String, name: Option[String], creationDate: Option[DateTime], closeDate: Option[DateTime],
                       x: Option[Double], y: Option[Double], projectionType: Option[Int], altitude: Option[Double], comment: Option[String],
                       townCode: Option[String], address: Option[String], contactCode: Option[Int], countryCode: Option[String],
                       jobId: Option[Int], updateDate: Option[DateTime], updateLogin: Option[String])

object Pluviometer {
  val parser: RowParser[Pluviometer] = get[Double]("codepluviometre") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~
    get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datefermeture") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
    get[Option[Int]]("typeprojection") ~ get[Option[Double]]("altitude") ~ get[Option[String]]("commentaire") ~
    get[Option[String]]("codecommune") ~ get[Option[String]]("adresse") ~ get[Option[Int]]("codecontact") ~
    get[Option[String]]("codepays") ~ get[Option[Int]]("jobexecutionid") ~ get[Option[DateTime]]("datemaj") ~
    get[Option[String]]("loginmaj") map {
    case id ~ code ~ name ~ creation ~ close ~ x ~ y ~ projection ~ altitude ~ comment ~ townCode ~ address ~ contact ~ country ~ job ~
      updateDate ~ login =>
      Pluviometer(id, code.getOrElse(""), name, creation, close, x, y, projection, altitude, comment, townCode, address, contact, country,
        job, updateDate, login)
  }
}
