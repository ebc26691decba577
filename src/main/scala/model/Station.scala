/*
 * Models a station as a record with a required id and code and many optional fields, and builds it
 * from JSON through a Play reader.
 */
package model

import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * Only code is a var, so it alone can be reassigned after construction.
 */
case class Station(
  id: Int,
  var code: String,
  name: Option[String] = None,
  nature: Option[Int] = None,
  creation: Option[DateTime] = None,
  x: Option[Double] = None,
  y: Option[Double] = None,
  projection: Option[Int] = None,
  altitude: Option[Double] = None,
  cote: Option[Int] = None,
  fieldMode: Option[Int] = None,
  townCode: Option[String] = None,
  contactCode: Option[Int] = None,
  designation: Option[String] = None,
  waterSourceType: Option[String] = None,
  watershedCode: Option[Double] = None,
  stateCode: Option[Double] = None,
  updateDate: Option[DateTime] = None
)

object Station {
  /**
   * The macro matches JSON keys to field names, and a missing optional key becomes None.
   */
  implicit val reads: Reads[Station] = Json.reads[Station]
}
