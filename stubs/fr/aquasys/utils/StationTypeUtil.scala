// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

object StationTypeUtil extends Enumeration {
  val QUALITY = Value(0, "quality")
  val PIEZOMETRY = Value(1, "piezometry")
  val HYDROMETRY = Value(2, "hydrometry")
  val PLUVIOMETRY = Value(3, "pluviometry")
  val INSTALLATION = Value(4, "installation")
  val DISTRIBUTION = Value(5, "distributionUnit")
  val CATCHMENT = Value(6, "catchment")

  /** The type of that name; an unknown name throws. */
  def StationType(name: String): Value = withName(name)

  /**
   * The code of the type in the links between stations (lien_stations.typestation), as the project's SQL reads them:
   * 3 a qualitometer, 5 a production unit, 6 a distribution unit, 7 an installation (AnormAEPDao, AnormLinkedStationDao).
   */
  def StationTypeCode(stationType: Value): Int = stationType match {
    case PIEZOMETRY => 1
    case PLUVIOMETRY => 2
    case QUALITY => 3
    case HYDROMETRY => 4
    case DISTRIBUTION => 6
    case INSTALLATION => 7
    case CATCHMENT => 9
  }
}
