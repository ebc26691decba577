// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.drivingMode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A driving mode of the referential; parent: 1 intensive, 2 reasoned, 3 economical, 4 economical +, 5 organic (AB). */
case class ModeConduite(id: Int, name: Option[String], parent: Option[Int], referentiel: Option[Boolean],
                        usermaj: Option[String], datemaj: Option[DateTime])

object ModeConduite {
  val parser: RowParser[ModeConduite] = get[Int]("id") ~ get[Option[String]]("nom") ~ get[Option[Int]]("parent") ~
    get[Option[Boolean]]("referentiel") ~ get[Option[String]]("usermaj") ~ get[Option[DateTime]]("datemaj") map {
    case id ~ name ~ parent ~ referentiel ~ usermaj ~ datemaj => ModeConduite(id, name, parent, referentiel, usermaj, datemaj)
  }
}
