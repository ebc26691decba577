// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.arrangements

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An arrangement of a station. */
case class Arrangement(idStation: Long, startDate: Option[DateTime], endDate: Option[DateTime], descriptive: Option[String],
                       value: Option[Double], arrangementType: Option[Double], keyCode: Option[Double])

object Arrangement {
  /** A row of stations_amenagements. */
  val parser: RowParser[Arrangement] = get[Long]("idstation") ~ get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") ~
    get[Option[String]]("descriptif") ~ get[Option[Double]]("valeur") ~ get[Option[Double]]("typeamenagement") ~
    get[Option[Double]]("codecle") map {
    case id ~ start ~ end ~ descriptive ~ value ~ arrangementType ~ key => Arrangement(id, start, end, descriptive, value, arrangementType, key)
  }
}
