// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.zone.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class Zone(id: Int, name: Option[String], referentiel: Option[Boolean], usermaj: Option[String], datemaj: Option[DateTime])

object Zone {
  val parser: RowParser[Zone] = get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[Boolean]]("referentiel") ~
    get[Option[String]]("usermaj") ~ get[Option[DateTime]]("datemaj") map {
    case id ~ name ~ referentiel ~ usermaj ~ datemaj => Zone(id, name, referentiel, usermaj, datemaj)
  }
}
