// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.central.assignment

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** The assignment of a central to a station (a row of mat_centrales_situations) from situationDate to situationEndDate. */
case class CentralAssignment(idCentral: Option[Int], situationDate: Option[DateTime], situationEndDate: Option[DateTime])

object CentralAssignment {
  val parser: RowParser[CentralAssignment] = get[Option[Int]]("idcentrale") ~ get[Option[DateTime]]("datesituation") ~
    get[Option[DateTime]]("datefinsituation") map { case id ~ start ~ end => CentralAssignment(id, start, end) }
}
