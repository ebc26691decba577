// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.accessType

/** An access type of an installation; typeAccess and nature are Sandre codes. */
case class AccessType(idStation: Long, typeAccess: Option[Long], nature: Option[Long], amount: Option[Double])
