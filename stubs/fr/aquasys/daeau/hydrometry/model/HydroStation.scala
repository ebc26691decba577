// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.hydrometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A hydrometric station: a row of stations_hydro (its code is codehydro). */
case class HydroStation(id: Double, code: String, name: Option[String], creationDate: Option[DateTime], closeDate: Option[DateTime],
                        x: Option[Double], y: Option[Double], projection: Option[Double], altitude: Option[Double], comment: Option[String],
                        townCode: Option[String], localization: Option[String], contactCode: Option[Double], countryCode: Option[String],
                        updateLogin: Option[String], updateDate: Option[DateTime], watershedCode: Option[Double], jobExecutionId: Option[Int])

object HydroStation {
  val parser: RowParser[HydroStation] = get[Double]("codestation") ~ get[Option[String]]("codehydro") ~ get[Option[String]]("nom") ~
    get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datefermeture") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
    get[Option[Double]]("typeprojection") ~ get[Option[Double]]("altitude") ~ get[Option[String]]("commentaire") ~
    get[Option[String]]("codecommune") ~ get[Option[String]]("localisation") ~ get[Option[Double]]("codecontact") ~
    get[Option[String]]("codepays") ~ get[Option[String]]("loginmaj") ~ get[Option[DateTime]]("datemaj") ~
    get[Option[Double]]("codebassinversant") ~ get[Option[Int]]("jobexecutionid") map {
    case id ~ code ~ name ~ creation ~ close ~ x ~ y ~ projection ~ altitude ~ comment ~ townCode ~ localization ~ contact ~ country ~
      login ~ updateDate ~ watershed ~ job =>
      HydroStation(id, code.getOrElse(""), name, creation, close, x, y, projection, altitude, comment, townCode, localization, contact,
        country, login, updateDate, watershed, job)
  }
}
