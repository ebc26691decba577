// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.chronicle

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import org.joda.time.DateTime

/**
 * A row of agri_declarations_chroniques_maj: a reading of a pump or counter entered in a declaration (measureType 1: a
 * volume from measureDate to endDate, 2: an index).
 */
case class MaterielChronicleInput(idSurvey: Long, idExploitation: Long, idMat: Int, measureDate: Option[DateTime],
                                  endDate: Option[DateTime], value: Option[Double], measureType: Int)

object MaterielChronicleInput {
  val parser: RowParser[MaterielChronicleInput] = get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~ get[Int]("idmateriel") ~
    get[Option[DateTime]]("datemesure") ~ get[Option[DateTime]]("datefin") ~ get[Option[Double]]("mesure") ~ get[Int]("typemesure") map {
    case idSurvey ~ idExploitation ~ idMat ~ measureDate ~ endDate ~ value ~ measureType =>
      MaterielChronicleInput(idSurvey, idExploitation, idMat, measureDate, endDate, value, measureType)
  }

  def toChronicle(input: MaterielChronicleInput): MaterielChronicle =
    MaterielChronicle(input.idMat, input.measureDate, input.endDate, input.value, input.measureType)
}
