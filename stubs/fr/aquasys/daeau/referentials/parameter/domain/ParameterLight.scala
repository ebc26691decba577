// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of analyses_parametres: its code and name (nom; "" when it has none). */
case class ParameterLight(code: String, name: String)

object ParameterLight {
  val parser: RowParser[ParameterLight] = get[String]("code") ~ get[Option[String]]("nom") map {
    case code ~ name => ParameterLight(code, name.getOrElse(""))
  }
}
