// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.model.pump

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of mat_pompes: the pump details of a materiel (mat_divers.id). */
case class Pump(id: Int, pumpType: Option[Int], maxFlow: Option[Double], operatingFlow: Option[Double])

object Pump {
  val parser: RowParser[Pump] = get[Int]("id") ~ get[Option[Int]]("typepompe") ~ get[Option[Double]]("debitmaxi") ~
    get[Option[Double]]("debitfonctionnement") map {
    case id ~ pumpType ~ maxFlow ~ operatingFlow => Pump(id, pumpType, maxFlow, operatingFlow)
  }
}
