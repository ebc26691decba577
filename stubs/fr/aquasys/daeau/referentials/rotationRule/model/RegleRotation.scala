// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.rotationRule.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A crop rotation rule (Eco+ or AB): its share of the crops of a type, min and max in %, on all the crops (ensemble)
 * or on each one; cultureType: 0 all, 1 rotation heads, 2 multi-year, 3 spring, 4 autumn, 5 legumes.
 */
case class RegleRotation(id: Int, ensemble: Option[Boolean], cultureType: Option[Int], toutesCultures: Option[Boolean],
                         min: Option[Int], max: Option[Int])

object RegleRotation {
  val parser: RowParser[RegleRotation] = get[Int]("id") ~ get[Option[Boolean]]("ensemble") ~ get[Option[Int]]("typeculture") ~
    get[Option[Boolean]]("toutescultures") ~ get[Option[Int]]("min") ~ get[Option[Int]]("max") map {
    case id ~ ensemble ~ cultureType ~ toutesCultures ~ min ~ max => RegleRotation(id, ensemble, cultureType, toutesCultures, min, max)
  }
}
