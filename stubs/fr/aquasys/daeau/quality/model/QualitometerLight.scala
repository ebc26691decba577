// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A qualitometer by its id (codequalitometre) and its code (codebss), as AnormAnalysisDao.searchAnalysis matches and queries it,
 * with its name, coordinates, projection and town code when read from qualitometres.
 */
case class QualitometerLight(id: Double, code: String, name: Option[String] = None, x: Option[Double] = None, y: Option[Double] = None,
                             projection: Option[Int] = None, townCode: Option[String] = None)

object QualitometerLight {
  val parser: RowParser[QualitometerLight] = get[Double]("codequalitometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
    get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~ get[Option[String]]("codecommune") map {
    case id ~ code ~ name ~ x ~ y ~ projection ~ townCode => QualitometerLight(id, code.getOrElse(""), name, x, y, projection, townCode)
  }
}
