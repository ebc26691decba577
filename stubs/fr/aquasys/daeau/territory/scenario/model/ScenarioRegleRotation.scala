// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A crop rotation rule that a scenario keeps (Eco+ or AB): min and max in % of the crops of a type, or of the listed crops. */
case class ScenarioRegleRotation(id: Option[Int], ensemble: Option[Boolean], cultureType: Option[Int], cultures: Seq[Int],
                                 min: Option[Int], max: Option[Int])

object ScenarioRegleRotation {
  val parser: RowParser[ScenarioRegleRotation] = get[Option[Int]]("id") ~ get[Option[Boolean]]("ensemble") ~
    get[Option[Int]]("typeculture") ~ get[List[Int]]("cultures") ~ get[Option[Int]]("min") ~ get[Option[Int]]("max") map {
    case id ~ ensemble ~ cultureType ~ cultures ~ min ~ max => ScenarioRegleRotation(id, ensemble, cultureType, cultures, min, max)
  }
}
