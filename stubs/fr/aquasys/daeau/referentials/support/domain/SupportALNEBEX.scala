// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.support.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A support (analyses_supports). */
case class SupportALNEBEX(code: String, name: String)

object SupportALNEBEX {
  val parser: RowParser[SupportALNEBEX] = get[String]("code") ~ get[Option[String]]("nom") map {
    case code ~ name => SupportALNEBEX(code, name.getOrElse(""))
  }
}
