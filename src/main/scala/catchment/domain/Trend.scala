/*
 * Maps the datecalcul, resultat1 and coefficient1 columns of a result row into a Trend; parsing
 * fails if any column is missing or mistyped.
 */
package catchment.domain

import anorm.{RowParser, ~}
import anorm.SqlParser._
import org.joda.time.DateTime

case class Trend (calculDate: DateTime, result : Double, coefficient : Double)

object Trend {
  val parser: RowParser[Trend] = {
    get[DateTime]("datecalcul") ~
      get[Double]("resultat1") ~
      get[Double]("coefficient1") map {
      case calculDate ~ result ~ coefficient => Trend(calculDate, result, coefficient)
    }
  }
}
