/*
 * Station codes are stored uppercase, both when built directly and when read from JSON.
 */
package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, __}

case class Station (var code: String) {
  // Reassigns the constructor var, so Station("ab").code is "AB".
  code = code.toUpperCase
}

object Station {
  implicit val stationReads: Reads[Station] =
    (__ \ "code").read[String].map(uCode => uCode.toUpperCase).map(Station(_))
}
