// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A user who may work on a territory. */
case class TerritoireUtilisateur(tid: Int, login: Option[String])

object TerritoireUtilisateur {
  val parser: RowParser[TerritoireUtilisateur] = get[Int]("tid") ~ get[Option[String]]("login") map {
    case tid ~ login => TerritoireUtilisateur(tid, login)
  }
}
