// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.constants

/** The contamination states of a catchment point (CatchmentUtil.getContaminationState). */
object CatchmentConstant {
  val MISSING_DATA = "MISSING_DATA"
  val NITRATES_PESTICIDES = "NITRATES_PESTICIDES"
  val NITRATES = "NITRATES"
  val PESTICIDES = "PESTICIDES"
  val NO_CONTAMINATION = "NO_CONTAMINATION"
}
