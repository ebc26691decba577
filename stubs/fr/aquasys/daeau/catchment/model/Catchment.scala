// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of aep_captages. */
case class Catchment(id: Int, code: Option[String], name: Option[String], department: Option[String])

object Catchment {
  val parser: RowParser[Catchment] = get[Int]("idcaptage") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~
    get[Option[String]]("departement") map {
    case id ~ code ~ name ~ department => Catchment(id, code, name, department)
  }
}
