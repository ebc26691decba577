/*
 * Holds a start and end date and a siret number as a filter, with Play JSON readers and writers
 * derived from these fields.
 */
package zennera.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads, Writes}
case class FilterInput(startDate: DateTime,
                       endDate: DateTime,
                       siretNumber: String)

object FilterInput {
  implicit val reads: Reads[FilterInput] = Json.reads[FilterInput]
  implicit val writes: Writes[FilterInput] = Json.writes[FilterInput]
}
