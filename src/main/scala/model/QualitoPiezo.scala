package model

import play.api.libs.json.{Json, Reads}

/**
  * Qualito piezo class
  */
case class QualitoPiezo (
                        qualitometer: Option[Station],
                        piezometer: Option[Station]
                        )

/**
 * Missing or null qualitometer and piezometer fields decode as None.
 */
object QualitoPiezo {

  /**
    * Qualito piezo reads for Json
    */
  implicit val reads: Reads[QualitoPiezo] = Json.reads[QualitoPiezo]

}
