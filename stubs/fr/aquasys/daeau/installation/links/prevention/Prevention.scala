// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.prevention

/** A prevention measure of an installation. */
case class Prevention(idStation: Long, code: Long)
