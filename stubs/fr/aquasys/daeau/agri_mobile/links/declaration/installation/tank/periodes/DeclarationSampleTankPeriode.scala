// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.periodes

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of agri_declarations_reservoirs_periodes_maj: a filling period of a tank, as the declaration gives it. */
case class DeclarationSampleTankPeriode(idTank: Long, idSurvey: Long, idPeriode: Option[Int], idNbPeriode: Option[Int],
                                        updateLogin: Option[String], updateDate: Option[DateTime])

object DeclarationSampleTankPeriode {
  val parser: RowParser[DeclarationSampleTankPeriode] = get[Long]("idretenue") ~ get[Long]("enqueteid") ~ get[Option[Int]]("idperiode") ~
    get[Option[Int]]("idnbperiode") ~ get[Option[String]]("loginmaj") ~ get[Option[DateTime]]("datemaj") map {
    case idTank ~ idSurvey ~ idPeriode ~ idNbPeriode ~ updateLogin ~ updateDate =>
      DeclarationSampleTankPeriode(idTank, idSurvey, idPeriode, idNbPeriode, updateLogin, updateDate)
  }
}
