// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.agri.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_usages: a usage of water, its category (1: agriculture) and whether it is the irrigation of a crop. */
case class AgriculturalUse(idUsage: Long, description: Option[String], category: Option[Int], isCulture: Option[Boolean])

object AgriculturalUse {
  val parser: RowParser[AgriculturalUse] = get[Long]("idusage") ~ get[Option[String]]("description") ~ get[Option[Int]]("categorie") ~
    get[Option[Boolean]]("isculture") map {
    case idUsage ~ description ~ category ~ isCulture => AgriculturalUse(idUsage, description, category, isCulture)
  }
}
