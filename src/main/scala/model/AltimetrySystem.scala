/*
 * Maps a SQL result row to an AltimetrySystem through an Anorm row parser.
 */
package model

import anorm.RowParser
import anorm.SqlParser.get
import anorm.~
import org.joda.time.DateTime

case class AltimetrySystem(label: Option[String],
                           altitude: Option[Double],
                           comment: Option[String],
                           startDate: DateTime)

object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = {
    // Only datedebut is required, so a null there fails the row, while a null libelle, altitude or
    // commentaire becomes None.
    get[Option[String]]("libelle") ~
      get[Option[Double]]("altitude") ~
      get[Option[String]]("commentaire") ~
      get[DateTime]("datedebut") map {
      case label ~ altitude ~ comment ~ startDate =>
        AltimetrySystem(label, altitude, comment, startDate)
    }
  }
}
