// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.updatedPump

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_declarations_pompes_maj: a pump (mat_divers.id) as the declaration changes it. */
case class UpdatedPump(idSurvey: Long, idExploitation: Long, id: Int, pumpType: Option[Int], materielType: Option[Int],
                       mobilityCode: Option[Int], maxFlow: Option[Double], operatingFlow: Option[Double], rent: Option[Boolean],
                       isShared: Option[Boolean], assignmentRate: Option[Double], comment: Option[String])

object UpdatedPump {
  val parser: RowParser[UpdatedPump] = {
    get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~ get[Int]("idmateriel") ~ get[Option[Int]]("typepompe") ~
      get[Option[Int]]("typemateriel") ~ get[Option[Int]]("codemobilite") ~ get[Option[Double]]("debitmaxi") ~
      get[Option[Double]]("debitfonctionnement") ~ get[Option[Boolean]]("location") ~ get[Option[Boolean]]("partage") ~
      get[Option[Double]]("tauxaffectation") ~ get[Option[String]]("commentaire") map {
      case idSurvey ~ idExploitation ~ id ~ pumpType ~ materielType ~ mobilityCode ~ maxFlow ~ operatingFlow ~ rent ~ isShared ~
        assignmentRate ~ comment =>
        UpdatedPump(idSurvey, idExploitation, id, pumpType, materielType, mobilityCode, maxFlow, operatingFlow, rent, isShared,
          assignmentRate, comment)
    }
  }
}
