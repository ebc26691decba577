// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.altimetrySystem

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An altimetry system of a station: the altitude of its ground reference from startDate, and how it was measured (natureCode). */
case class AltimetrySystem(natureCode: Option[Int], altitude: Option[Double], startDate: Option[DateTime], comment: Option[String])

object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = get[Option[Int]]("codenature") ~ get[Option[Double]]("altitude") ~
    get[Option[DateTime]]("datedebut") ~ get[Option[String]]("commentaire") map {
    case nature ~ altitude ~ start ~ comment => AltimetrySystem(nature, altitude, start, comment)
  }
}
