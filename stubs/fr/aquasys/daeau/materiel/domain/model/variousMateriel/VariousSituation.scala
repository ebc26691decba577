// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.model.variousMateriel

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A situation of a piece of materiel (a row of mat_divers_situations): its period and its share (repartition, a percentage). */
case class VariousSituation(id: Int, situationDate: Option[DateTime], situationEndDate: Option[DateTime], distribution: Option[Double])

object VariousSituation {
  val parser: RowParser[VariousSituation] = get[Int]("id") ~ get[Option[DateTime]]("datesituation") ~
    get[Option[DateTime]]("datefinsituation") ~ get[Option[Double]]("repartition") map {
    case id ~ situationDate ~ situationEndDate ~ distribution => VariousSituation(id, situationDate, situationEndDate, distribution)
  }
}
