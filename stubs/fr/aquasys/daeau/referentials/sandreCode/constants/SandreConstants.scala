// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.sandreCode.constants

/** Fields (codes_sandre.champ) of the Sandre lists. */
object SandreConstants {
  val REMARK_CODE = "ANALYSES.CODEREMARQUE"
}
