// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.hydroEntity

import anorm.SqlParser.get
import anorm.RowParser

/** A hydrogeological entity (entites_hydrogeologiques) that a station reaches. */
case class HydroEntityLink(hydrologicalEntity: Option[String])

object HydroEntityLink {
  val parser: RowParser[HydroEntityLink] = get[Option[String]]("codeentitehydro") map (HydroEntityLink(_))
}
