// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.accessibility

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An access condition of a station from startDate (a row of stations_accessibilites). */
case class Accessibility(startDate: Option[DateTime], description: Option[String], codeCondition: Option[Int])

object Accessibility {
  val parser: RowParser[Accessibility] = get[Option[DateTime]]("datedebut") ~ get[Option[String]]("description") ~ get[Option[Int]]("codecondition") map {
    case start ~ description ~ condition => Accessibility(start, description, condition)
  }
}
