// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.domain

/** A selection of parameters (analyses_parametres_selections_titre). */
case class Selection(code: String, name: String)
