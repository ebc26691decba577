// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.measureMethod

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** How a station is measured from startDate to endDate: the method and the periodicity (Sandre lists MODES_MESURES.*), and the depth of the water table. */
case class MeasureMethod(method: Option[Int], periodicity: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime], comment: Option[String], depth: Option[Double])

object MeasureMethod {
  val parser: RowParser[MeasureMethod] = get[Option[Int]]("methode") ~ get[Option[Int]]("periodicite") ~ get[Option[DateTime]]("datedebut") ~
    get[Option[DateTime]]("datefin") ~ get[Option[String]]("commentaires") ~ get[Option[Double]]("profondeurnappe") map {
    case method ~ periodicity ~ start ~ end ~ comment ~ depth => MeasureMethod(method, periodicity, start, end, comment, depth)
  }
}
