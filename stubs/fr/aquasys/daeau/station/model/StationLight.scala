// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.model

import fr.aquasys.utils.StationTypeUtil

/** A station of any type, by its id, with its code and name. */
case class StationLight(id: Int, stationType: StationTypeUtil.Value, code: Option[String], name: Option[String])
