// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.operation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A sampling operation of a qualitometer (qualitometres_points_operations): its date, producer and point. */
case class QualityOperation(id: Int, qualitometer: Int, date: DateTime, producer: Option[Double], point: Option[Int])

object QualityOperation {
  val parser: RowParser[QualityOperation] = get[Int]("codeoperation") ~ get[Int]("codequalitometre") ~ get[DateTime]("dateoperation") ~
    get[Option[Double]]("producteur") ~ get[Option[Int]]("codepoint") map {
    case id ~ qualitometer ~ date ~ producer ~ point => QualityOperation(id, qualitometer, date, producer, point)
  }
}
