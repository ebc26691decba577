// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A piezometer: a row of piezometres. */
case class Piezometer(id: Double, code: String, name: Option[String] = None, nature: Option[Int] = None, creation: Option[DateTime] = None,
                      close: Option[DateTime] = None, x: Option[Double] = None, y: Option[Double] = None, projection: Option[Int] = None,
                      altitude: Option[Double] = None, comment: Option[String] = None, townCode: Option[String] = None,
                      designation: Option[String] = None, waterSourceType: Option[String] = None, address: Option[String] = None,
                      fieldMode: Option[Int] = None, stateCode: Option[Double] = None, localization: Option[String] = None,
                      contactCode: Option[Int] = None, watershedCode: Option[Double] = None, cote: Option[Int] = None,
                      countryCode: Option[String] = None, qualitointerCode: Option[String] = None, jobExecutionId: Option[Int] = None,
                      updateDate: Option[DateTime] = None, updateLogin: Option[String] = None)

object Piezometer {
  val parser: RowParser[Piezometer] = get[Double]("codepiezometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
    get[Option[Int]]("codenature") ~ get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datefermeture") ~
    get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~ get[Option[Double]]("altitude") ~
    get[Option[String]]("commentaire") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("designation") ~
    get[Option[String]]("typesource") ~ get[Option[String]]("adresse") ~ get[Option[Int]]("modegisement") ~
    get[Option[Double]]("codeetat") ~ get[Option[String]]("localisation") ~ get[Option[Int]]("codecontact") ~
    get[Option[Double]]("codebassinversant") ~ get[Option[Int]]("expressioncote") ~ get[Option[String]]("codepays") ~
    get[Option[String]]("codeinterne") ~ get[Option[Int]]("jobexecutionid") ~ get[Option[DateTime]]("datemaj") ~
    get[Option[String]]("loginmaj") map {
    case id ~ code ~ name ~ nature ~ creation ~ close ~ x ~ y ~ projection ~ altitude ~ comment ~ townCode ~ designation ~
      waterSourceType ~ address ~ fieldMode ~ stateCode ~ localization ~ contactCode ~ watershedCode ~ cote ~ countryCode ~
      internCode ~ jobExecutionId ~ updateDate ~ updateLogin =>
      Piezometer(id, code.getOrElse(""), name, nature, creation, close, x, y, projection, altitude, comment, townCode, designation,
        waterSourceType, address, fieldMode, stateCode, localization, contactCode, watershedCode, cote, countryCode, internCode,
        jobExecutionId, updateDate, updateLogin)
  }
}
