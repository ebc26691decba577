/*
 * Turns a SQL result row into a piezometer water-mass link, using an Anorm row parser over the
 * code_me, libelle and code_europeen columns.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class WaterMassLinkPiezometer (codeMe: Option[String], label: Option[String], codeEu: Option[String])

object WaterMassLinkPiezometer {

  val parser: RowParser[WaterMassLinkPiezometer] = {
      // Each column is read as an Option, so a SQL NULL gives None instead of failing the row.
      get[Option[String]]("code_me") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("code_europeen") map {

      case codeMe ~ label ~ codeEu =>
        WaterMassLinkPiezometer(codeMe, label, codeEu)
    }
  }
}
