// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.scenario.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/**
 * A scenario computed on a matrix (mid). scType -1 is a light scenario (no objectives); scRef is the reference scenario,
 * 0 for the territory's current assolement; the optimisation criterion is the indicator iidDirection (-1 the deviation),
 * direction 0 minimised, 1 maximised.
 */
case class Scenario(id: Int, mid: Int, name: Option[String], description: Option[String], scType: Option[Int],
                    scRef: Option[Int], iidDirection: Option[Int], direction: Option[Int], respect: Option[Boolean],
                    results: Seq[ResultValue] = Nil, objectifs: Seq[ScenarioObjectif] = Nil,
                    constraintsEco: Seq[ScenarioRegleRotation] = Nil, constraintsAB: Seq[ScenarioRegleRotation] = Nil)

object Scenario {
  /** The scenario's id and the login of the user who asks. */
  val idAndUserRead: Reads[(Int, String)] = ((JsPath \ "id").read[Int] and (JsPath \ "login").read[String]).tupled

  val parser: RowParser[Scenario] = get[Int]("id") ~ get[Int]("mid") ~ get[Option[String]]("nom") ~
    get[Option[String]]("description") ~ get[Option[Int]]("typescenario") ~ get[Option[Int]]("scref") ~
    get[Option[Int]]("iiddirection") ~ get[Option[Int]]("direction") ~ get[Option[Boolean]]("respect") map {
    case id ~ mid ~ name ~ description ~ scType ~ scRef ~ iidDirection ~ direction ~ respect =>
      Scenario(id, mid, name, description, scType, scRef, iidDirection, direction, respect)
  }
}
