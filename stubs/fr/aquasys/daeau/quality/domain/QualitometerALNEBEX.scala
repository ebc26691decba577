// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/** A qualitometer of an ALNEBEX campaign, as AnormQualitometerPointDao.getAllALNEBEXByCampaign selects it; code is its codebss, "" if none. */
case class QualitometerALNEBEX(id: Int, code: String, name: Option[String], x: Option[Double], y: Option[Double],
                               projection: Option[Int], cityName: Option[String], designation: Option[String],
                               location: Option[String], cityCode: Option[String], codification: Option[Int])

object QualitometerALNEBEX {
  implicit val format: OFormat[QualitometerALNEBEX] = Json.format[QualitometerALNEBEX]

  val parser: RowParser[QualitometerALNEBEX] = {
    get[Int]("codequalitometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
      get[Option[String]]("nomcommune") ~ get[Option[String]]("designation") ~ get[Option[String]]("localisation") ~
      get[Option[String]]("codecommune") ~ get[Option[Int]]("codification") map {
      case id ~ code ~ name ~ x ~ y ~ projection ~ cityName ~ designation ~ location ~ cityCode ~ codification =>
        QualitometerALNEBEX(id, code.getOrElse(""), name, x, y, projection, cityName, designation, location, cityCode, codification)
    }
  }
}
