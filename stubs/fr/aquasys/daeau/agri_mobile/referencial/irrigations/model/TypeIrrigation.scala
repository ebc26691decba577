// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.referencial.irrigations.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_usages_modes_irrigation: an irrigation mode. */
case class TypeIrrigation(id: Int, name: Option[String])

object TypeIrrigation {
  val parser: RowParser[TypeIrrigation] = get[Int]("id") ~ get[Option[String]]("libelle") map {
    case id ~ name => TypeIrrigation(id, name)
  }
}
