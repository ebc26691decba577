// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.locations

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A location of a station in a projection, with its altitude z. */
case class Location(projection: Option[Double], x: Option[Double], y: Option[Double], z: Option[Double])

object Location {
  val parser: RowParser[Location] = get[Option[Double]]("typeprojection") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Double]]("z") map {
    case projection ~ x ~ y ~ z => Location(projection, x, y, z)
  }
}
