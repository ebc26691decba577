// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.landmark

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A landmark of a station (a row of stations_reperes): its height above the altimetry system, from startDate to endDate. */
case class Landmark(startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double], origin: Option[Int])

object Landmark {
  val parser: RowParser[Landmark] = get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") ~
    get[Option[Double]]("hauteur") ~ get[Option[Int]]("origine") map {
    case start ~ end ~ height ~ origin => Landmark(start, end, height, origin)
  }
}
