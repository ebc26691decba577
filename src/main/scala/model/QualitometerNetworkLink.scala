/*
 * Turns a database row linking a qualitometer to a network, with an optional start and end date,
 * into a case class that is written as JSON.
 */
package model

import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class QualitometerNetworkLink(idQualito: Double,
                                   idNetwork: Double,
                                   startDate: Option[DateTime] = None,
                                   endDate: Option[DateTime] = None)

object QualitometerNetworkLink {
  val parser: RowParser[QualitometerNetworkLink] = {
    // A null datedebut or datefin becomes None instead of failing the row.
    SqlParser.get[Double]("codequalitometre") ~
      SqlParser.get[Double]("codereseau") ~
      SqlParser.get[Option[DateTime]]("datedebut") ~
      SqlParser.get[Option[DateTime]]("datefin") map {
      case idQualito ~ idNetwork ~ startDate ~ endDate =>
        QualitometerNetworkLink(idQualito, idNetwork, startDate, endDate)
    }
  }

  /**
   * Json.writes leaves out a field whose date is None rather than writing null.
   */
  implicit val qualitometerNetworkLinkWrites: Writes[QualitometerNetworkLink] = Json.writes[QualitometerNetworkLink]
}
