// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.model.variousMateriel

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of mat_divers_types: the label of a materiel type, and the Sandre field and code it stands for. */
case class VariousMaterielType(id: Int, name: Option[String], refSandre: Option[String], sandreCode: Option[Long])

object VariousMaterielType {
  val parser: RowParser[VariousMaterielType] = get[Int]("typedivers") ~ get[Option[String]]("libelle") ~
    get[Option[String]]("champsandre") ~ get[Option[Long]]("codesandre") map {
    case id ~ name ~ refSandre ~ sandreCode => VariousMaterielType(id, name, refSandre, sandreCode)
  }
}
