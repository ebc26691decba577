// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

/** A selection of parameters (analyses_parametres_selections_titre). */
case class ParameterSelection(code: String, name: String)
