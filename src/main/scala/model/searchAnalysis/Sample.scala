/*
 * Models a sample as a numeric id plus start time, with an Anorm parser that builds it from query
 * rows.
 */
package model.searchAnalysis

import org.joda.time.DateTime
import anorm.{RowParser, ~, SqlParser}

case class Sample(id: Double, dateStart: DateTime)

object Sample {
  val parser: RowParser[Sample] = {
    // Both columns are read as non-optional, so parsing fails on a missing column or a null value.
    SqlParser.get[Double]("numprelevement") ~
      SqlParser.get[DateTime]("datedebut") map {
      case id ~ dateStart => Sample(id, dateStart)
    }
  }
}
