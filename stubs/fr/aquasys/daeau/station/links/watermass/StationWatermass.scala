// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.watermass

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A station's link to a water mass: the station's id and the water mass code (code_me). */
case class StationWatermass(idStation: Double, watermassCode: String)

object StationWatermass {
  val parser: RowParser[StationWatermass] = get[Double]("idstation") ~ get[String]("code_me") map {
    case idStation ~ watermassCode => StationWatermass(idStation, watermassCode)
  }
}
