// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A parameter's values in a threshold list (a row of seuils_parametres). */
case class ParameterThreshold(parameterCode: Option[String], threshold1: Option[Double], threshold2: Option[Double],
                              threshold3: Option[Double], threshold4: Option[Double], unit: Option[String])

object ParameterThreshold {
  val parser: RowParser[ParameterThreshold] = get[Option[String]]("codeparametre") ~
    get[Option[Double]]("seuil1") ~ get[Option[Double]]("seuil2") ~ get[Option[Double]]("seuil3") ~ get[Option[Double]]("seuil4") ~
    get[Option[String]]("codeunite") map {
    case parameter ~ t1 ~ t2 ~ t3 ~ t4 ~ unit => ParameterThreshold(parameter, t1, t2, t3, t4, unit)
  }
}
