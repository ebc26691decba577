// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.model

import fr.aquasys.utils.StationTypeUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** A station of any type, by its id, with its code and name. */
case class StationLight(id: Int, stationType: StationTypeUtil.Value, code: Option[String], name: Option[String])

object StationLight {
  /** {id, stationType (a name of StationTypeUtil, e.g. "piezometry"), code?, name?} */
  implicit val reads: Reads[StationLight] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "stationType").read[String].map(StationTypeUtil.StationType) and
      (JsPath \ "code").readNullable[String] and
      (JsPath \ "name").readNullable[String]
    )(StationLight.apply _)
}
