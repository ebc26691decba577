// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A state assessed at a qualitometer (a row of qualitometres_etats), with the state's name (etats.nom). */
case class QualityState(qualitometer: Double, stateId: Double, stateName: Option[String], startDate: Option[DateTime],
                        value: Option[Double], comment: Option[String])

object QualityState {
  val parser: RowParser[QualityState] = get[Double]("codequalitometre") ~ get[Double]("codeetat") ~ get[Option[String]]("nom") ~
    get[Option[DateTime]]("datedebut") ~ get[Option[Double]]("valeur") ~ get[Option[String]]("commentaire") map {
    case qualitometer ~ stateId ~ stateName ~ startDate ~ value ~ comment =>
      QualityState(qualitometer, stateId, stateName, startDate, value, comment)
  }
}
