// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.watermass

import anorm.SqlParser.get
import anorm.RowParser

/** A water mass (masses_eaux) that a station reaches. */
case class WatermassLink(watermassCode: String)

object WatermassLink {
  val parser: RowParser[WatermassLink] = get[String]("code_me") map (WatermassLink(_))
}
