// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of analyses_parametres: its code, name (nom; "" when it has none) and short label (libellecourt). */
case class ParameterLight(code: String, name: String, shortLabel: Option[String] = None)

object ParameterLight {
  val parser: RowParser[ParameterLight] = get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("libellecourt") map {
    case code ~ name ~ shortLabel => ParameterLight(code, name.getOrElse(""), shortLabel)
  }
}
