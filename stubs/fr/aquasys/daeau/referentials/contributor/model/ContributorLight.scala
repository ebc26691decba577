// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contributor.model

/** A contributor (intervenants) by its id and name. */
case class ContributorLight(id: Option[Int], name: Option[String])
