// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of aep_captages_points: the catchment (idcaptage) that the point belongs to, its BSS code, and whether it is the main point. */
case class CatchmentPoint(id: Int, code: String, mainPoint: Option[Boolean])

object CatchmentPoint {
  val parser: RowParser[CatchmentPoint] = get[Int]("idcaptage") ~ get[String]("codebss") ~ get[Option[Boolean]]("pointprincipal") map {
    case id ~ code ~ mainPoint => CatchmentPoint(id, code, mainPoint)
  }
}
