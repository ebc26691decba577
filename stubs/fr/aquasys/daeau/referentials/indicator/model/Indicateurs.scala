// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.indicator.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class Indicateurs(id: Int, name: Option[String], referentiel: Option[Boolean], usermaj: Option[String], datemaj: Option[DateTime])

object Indicateurs {
  val parser: RowParser[Indicateurs] = get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[Boolean]]("referentiel") ~
    get[Option[String]]("usermaj") ~ get[Option[DateTime]]("datemaj") map {
    case id ~ name ~ referentiel ~ usermaj ~ datemaj => Indicateurs(id, name, referentiel, usermaj, datemaj)
  }
}
