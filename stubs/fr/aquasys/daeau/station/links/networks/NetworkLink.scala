// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.networks

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** The membership of a station in a network (reseaux) from startDate to endDate. */
case class NetworkLink(idNetwork: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])

object NetworkLink {
  val parser: RowParser[NetworkLink] = get[Option[Int]]("codereseau") ~ get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") map {
    case network ~ start ~ end => NetworkLink(network, start, end)
  }
}
