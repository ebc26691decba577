/*
 * Reads a row of codequalitometre and codeentitehydro into a QualitometerHydrologicalEntityLink;
 * the entity code is optional, so a null there gives None.
 */
package model

import anorm.{RowParser, SqlParser, ~}

case class QualitometerHydrologicalEntityLink(idQualito: Double,
                                              hydrologicalEntity: Option[String])

object QualitometerHydrologicalEntityLink {

  val parser: RowParser[QualitometerHydrologicalEntityLink] = {
    SqlParser.get[Double]("codequalitometre") ~
      SqlParser.get[Option[String]]("codeentitehydro") map {
      case idQualito ~ hydrologicalEntity =>
        QualitometerHydrologicalEntityLink(idQualito, hydrologicalEntity)
    }
  }
}
