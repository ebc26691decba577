package constants

/**
 * Station types as the callers send them (the names of fr.aquasys.utils.StationTypeUtil), in lower case because
 * ExportFileUtils.getModelFile lowercases its input before matching.
 */
object StationTypeConstants {
  val STATION_TYPE_PIEZOMETER = "piezometry"
  val STATION_TYPE_QUALITOMETER = "quality"
  val STATION_TYPE_HYDROMETER = "hydrometry"
  val STATION_TYPE_PLUVIOMETER = "pluviometry"
  val STATION_TYPE_QUALITOMETER_RESEARCH = "research"
}
