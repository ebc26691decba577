// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A parameter to analyse on a support, with its fraction, its unit and its place of analysis (1: in situ). */
case class ParameterALNEBEX(parameterCode: String, parameterName: String, supportCode: String, placeCode: Option[String],
                            fractionCode: String, fractionName: String, unitCode: String, unitName: String, unitSymbol: String)

object ParameterALNEBEX {
  val parser: RowParser[ParameterALNEBEX] = get[String]("codeparametre") ~ get[String]("nomparametre") ~
    get[String]("codesupport") ~ get[Option[String]]("codelieu") ~ get[String]("codefraction") ~ get[String]("nomfraction") ~
    get[String]("codeunite") ~ get[String]("nomunite") ~ get[String]("symboleunite") map {
    case code ~ name ~ support ~ place ~ fraction ~ fractionName ~ unit ~ unitName ~ unitSymbol =>
      ParameterALNEBEX(code, name, support, place, fraction, fractionName, unit, unitName, unitSymbol)
  }
}
