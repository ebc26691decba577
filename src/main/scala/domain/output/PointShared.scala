/*
 * Maps one SQL result row to a count of shared points.
 */
package domain.output

import anorm.SqlParser._
import anorm._

case class PointShared(nbShared : Int, sharedLabel: Option[String])

object PointShared{
  implicit val parser: RowParser[PointShared] = {
    // Column 1 must be a non-null integer; column 2 may be null.
    int(1) ~ get[Option[String]](2) map {
      case nbShared ~ sharedLabel=>
        PointShared(nbShared, sharedLabel)
    }
  }
}
