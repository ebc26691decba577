// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * An objective (constraint) of a scenario. category: 0 surface, 1 production, -1 deviation, else an indicator id;
 * mode: 0 value (ha) and 1 variable (%) between val_1 and val_2, else the comparator of val_1 (2 <, 3 >, 4 =, 6 <=, 7 >=).
 */
case class ScenarioObjectif(id: Int, category: Option[Int], actif: Option[Boolean], mode: Option[Int], val_1: Option[Double],
                            val_2: Option[Double], description: Option[String], objectifRef: Seq[ScenarioObjectifRef] = Nil)

/** A zone, crop or driving mode of an objective: typeR zid/cid/mcid for its indicator, ofZid/ofCid/ofMCid for its constraint. */
case class ScenarioObjectifRef(typeR: String, refid: Int)

object ScenarioObjectif {
  val parser: RowParser[ScenarioObjectif] = get[Int]("id") ~ get[Option[Int]]("categorie") ~ get[Option[Boolean]]("actif") ~
    get[Option[Int]]("mode") ~ get[Option[Double]]("valeur1") ~ get[Option[Double]]("valeur2") ~ get[Option[String]]("description") map {
    case id ~ category ~ actif ~ mode ~ val1 ~ val2 ~ description => ScenarioObjectif(id, category, actif, mode, val1, val2, description)
  }
}

object ScenarioObjectifRef {
  val parser: RowParser[ScenarioObjectifRef] = get[String]("typeref") ~ get[Int]("refid") map {
    case typeR ~ refid => ScenarioObjectifRef(typeR, refid)
  }
}
