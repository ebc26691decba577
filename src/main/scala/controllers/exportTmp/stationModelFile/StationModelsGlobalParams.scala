/*
 * Carries the settings of one station-model file export and decodes them from JSON through a
 * macro-derived Play Reads.
 */
package controllers.exportTmp.stationModelFile

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
 * Only exportData and model must be present in the JSON; each Option field becomes None when its
 * key is missing or null.
 */
case class StationModelsGlobalParams (
                                       exportData: Seq[ExportStationModelFileParams],
                                       model: String,
                                       startDate: Option[DateTime],
                                       endDate: Option[DateTime],
                                       exportDir: Option[String],
                                       selectionCode: Option[String],
                                       parameters: Option[Seq[String]],
                                       threshold: Option[Int],
                                       producers: Option[Seq[Int]],
                                       campaign: Option[Double]
                                     )
/**
 * Json.reads compiles only if Reads for DateTime and ExportStationModelFileParams are in implicit
 * scope.
 */
object StationModelsGlobalParams {implicit val reads: Reads[StationModelsGlobalParams] = Json.reads[StationModelsGlobalParams]}
