// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.domain

/** A selection of parameters (analyses_parametres_selections_titre), and the selection it belongs to (parentCode). */
case class Selection(code: String, name: String, parentCode: Option[String])

/** A parameter of a selection (analyses_parametres_selections): childCode is the selection, inside the parent asked for. */
case class SelectionParameter(parameterCode: Option[String], childCode: Option[String])

/** A parameter of a selection: a row of analyses_parametres_selections (code the selection, codeparametre the parameter). */
case class SelectionItem(code: String, parameter: Option[String])
