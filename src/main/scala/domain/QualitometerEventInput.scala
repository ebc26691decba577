/*
 * Models an event for a qualitometer that arrives as JSON, with a required numeric code and date
 * plus optional readings and notes. The companion's reader decodes it, and every other field
 * defaults to None.
 */
package domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
 * A JSON body without code or date fails to decode, while missing or null optional keys become
 * None.
 */
case class QualitometerEventInput(
                                 code: Double,
                                 date: DateTime,
                                 volt: Option[Double] = None,
                                 comment: Option[String] = None,
                                 chgtpiles: Option[String] = None,
                                 graph: Option[String] = None,
                                 bankExport: Option[String] = None,
                                 eventType: Option[String] = None,
                                 problem: Option[String] = None,
                                 solution: Option[String] = None,
                                 eventHour: Option[DateTime] = None,
                                 razstation: Option[String] = None,
                                 valeurcalee: Option[Double] = None,
                                 sondeTemperature: Option[Double] = None,
                                 centralTemperature: Option[Double] = None,
                                 contactCode: Option[Int] = None,
                                 ns: Option[Double] = None,
                                 nc: Option[Double] = None,
                                 )

object QualitometerEventInput {
  /**
   * The macro takes JSON keys from field names, so renaming a field changes its key. It needs a
   * DateTime reader in scope for date and eventHour.
   */
  implicit val reads: Reads[QualitometerEventInput] = Json.reads[QualitometerEventInput]
}
