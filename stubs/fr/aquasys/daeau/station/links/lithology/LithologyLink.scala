// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.lithology

import anorm.SqlParser.get
import anorm.RowParser

/** A lithology (the Sandre list LITHOLOGIE.CODE_LITHOLOGIE) of a station's ground (a row of stations_lithologies). */
case class LithologyLink(lithologyCode: Option[Int])

object LithologyLink {
  val parser: RowParser[LithologyLink] = get[Option[Int]]("codelithologie") map (LithologyLink(_))
}
