/*
 * Describes the body of a station measures export request and decodes it from JSON with Play's
 * macro-derived Reads. The case class holds the per-station export entries plus optional filters,
 * and the companion supplies the implicit decoder.
 */
package controllers.exportTmp.stationMeasures

import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * Only exportData and dataTypes are required. Every other field is an Option, so leaving it out of
 * the JSON gives None.
 */
case class StationMeasuresGlobalParams(exportData : Seq[ExportStationMeasuresParams],
                                       startDate: Option[DateTime],
                                       endDate: Option[DateTime],
                                       group: Option[String],
                                       status: Option[List[Int]],
                                       qualifications : Option[List[Int]],
                                       displayCote: Option[Int],
                                       dataTypes: Seq[DataTypeInput],
                                       withStatusQualificationCodes : Option[Boolean],
                                       exportDir : Option[String],
                                       selectionCode : Option[String] = None,
                                       parameters : Option[Seq[String]] = None,
                                       threshold : Option[Int] = None,
                                       producers : Option[Seq[Int]] = None,
                                       campaign : Option[Double] = None
                                      )

object StationMeasuresGlobalParams{
  /**
   * The macro needs implicit Reads for DateTime, ExportStationMeasuresParams and DataTypeInput in
   * scope. Parsing yields a JsError if exportData or dataTypes is missing or has the wrong shape.
   */
  implicit val reads : Reads[StationMeasuresGlobalParams] = Json.reads[StationMeasuresGlobalParams]
}
