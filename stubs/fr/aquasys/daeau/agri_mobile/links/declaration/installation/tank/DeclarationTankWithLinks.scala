// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.periodes.DeclarationSampleTankPeriode

/** A row of agri_declarations_reservoirs_maj: a tank of a point as the declaration gives it, with its filling periods. */
case class DeclarationTankWithLinks(idSurvey: Long, idExploitation: Long, idInstallation: Long, capacity: Option[Double],
                                    fillingMode: Option[Int], fillingType: Option[Int], recoveryFlow: Option[Double],
                                    sharedRetention: Option[Boolean], usedPercentage: Option[Double], idTank: Option[Long],
                                    comment: Option[String], fillingPeriod: Option[Int], reserveFlow: Option[Double],
                                    tankType: Option[Int], link_periodes: Option[Seq[DeclarationSampleTankPeriode]] = None)

object DeclarationTankWithLinks {
  val parser: RowParser[DeclarationTankWithLinks] = {
    get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~ get[Long]("codeinstallation") ~ get[Option[Double]]("capacite") ~
      get[Option[Int]]("moderemplissage") ~ get[Option[Int]]("typeremplissage") ~ get[Option[Double]]("debitreprise") ~
      get[Option[Boolean]]("retenuepartagee") ~ get[Option[Double]]("pourcentageutilisation") ~ get[Option[Long]]("idretenue") ~
      get[Option[String]]("commentaire") ~ get[Option[Int]]("perioderemplissage") ~ get[Option[Double]]("debitreserve") ~
      get[Option[Int]]("typereservoir") map {
      case idSurvey ~ idExploitation ~ idInstallation ~ capacity ~ fillingMode ~ fillingType ~ recoveryFlow ~ sharedRetention ~
        usedPercentage ~ idTank ~ comment ~ fillingPeriod ~ reserveFlow ~ tankType =>
        DeclarationTankWithLinks(idSurvey, idExploitation, idInstallation, capacity, fillingMode, fillingType, recoveryFlow,
          sharedRetention, usedPercentage, idTank, comment, fillingPeriod, reserveFlow, tankType)
    }
  }
}
