// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.user.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of utilisateurs; isAdmin and labo hold "1" when set. */
case class User(login: String, isAdmin: Option[String], labo: Option[String])

object User {
  val parser: RowParser[User] = get[String]("login") ~ get[Option[String]]("admin") ~ get[Option[String]]("labo") map {
    case login ~ isAdmin ~ labo => User(login, isAdmin, labo)
  }
}
