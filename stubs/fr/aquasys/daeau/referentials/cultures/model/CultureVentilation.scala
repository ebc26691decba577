// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.cultures.model

import anorm.SqlParser.get
import anorm.RowParser

/** A row of agri_cultures_ventilations. The project only passes these rows on, so the stand-in keeps the id alone. */
case class CultureVentilation(id: Long)

object CultureVentilation {
  val parser: RowParser[CultureVentilation] = get[Long]("id") map (id => CultureVentilation(id))
}
