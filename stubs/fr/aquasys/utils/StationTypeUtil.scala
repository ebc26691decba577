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

  def StationTypeCode(stationType: Value): Int = stationType.id
}
