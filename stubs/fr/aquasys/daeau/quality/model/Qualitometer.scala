// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A row of qualitometres: its id (codequalitometre), code (codebss), coordinates and projection (typeprojection), name (nom),
 * town (codecommune), river (riviere), watershed (codebassinversant), FR type (typefr) and qualitometer type (typequalitometre).
 */
case class Qualitometer(id: Double, code: String, x: Option[Double], y: Option[Double], projection: Option[Double],
                        name: Option[String], townCode: Option[String], river: Option[String], watershed: Option[Double],
                        frType: Option[Double], qualitometerType: Option[Double])

object Qualitometer {
  val parser: RowParser[Qualitometer] = get[Double]("codequalitometre") ~ get[String]("codebss") ~ get[Option[Double]]("x") ~
    get[Option[Double]]("y") ~ get[Option[Double]]("typeprojection") ~ get[Option[String]]("nom") ~
    get[Option[String]]("codecommune") ~ get[Option[String]]("riviere") ~ get[Option[Double]]("codebassinversant") ~
    get[Option[Double]]("typefr") ~ get[Option[Double]]("typequalitometre") map {
    case id ~ code ~ x ~ y ~ projection ~ name ~ townCode ~ river ~ watershed ~ frType ~ qualitometerType =>
      Qualitometer(id, code, x, y, projection, name, townCode, river, watershed, frType, qualitometerType)
  }
}
