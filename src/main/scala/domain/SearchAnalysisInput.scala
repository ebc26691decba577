/*
 * Optional search criteria for analyses, decoded from JSON. Every field is an Option, so a request
 * can leave out any criterion and the decoder still yields a value.
 */
package domain

import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class SearchAnalysisInput (
  filter         : Option[String],
  searchType     : Option[String],
  support        : Option[String],
  selection      : Option[String],
  parameter      : Option[String],
  unit           : Option[String],
  threshold      : Option[Int],
  thresholdLevel : Option[Int],
  method         : Option[String],
  contributor    : Option[Int],
  network        : Option[Int],
  status         : Option[Int],
  qualification  : Option[Int],
  dateStart      : Option[DateTime],
  dateEnd        : Option[DateTime]
)

object SearchAnalysisInput {

  import fr.aquasys.utils.DateTimeFormatUtil._
  /**
   * The macro reads each Option field as nullable, so a missing or null key gives None, while a
   * present key of the wrong type fails the whole read.
   */
  implicit val reads: Reads[SearchAnalysisInput] = Json.reads[SearchAnalysisInput]

}
