// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.usages

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A usage of a station. */
case class Usage(idStation: Long, startDate: Option[DateTime], endDate: Option[DateTime], usageCode: Option[Int],
                 descriptive: Option[String])

object Usage {
  /** A row of stations_usages. */
  val parser: RowParser[Usage] = get[Long]("idstation") ~ get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") ~
    get[Option[Int]]("codeusage") ~ get[Option[String]]("descriptif") map {
    case id ~ start ~ end ~ usage ~ descriptive => Usage(id, start, end, usage, descriptive)
  }
}
