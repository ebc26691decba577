// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.domain.input

import org.joda.time.DateTime

/**
 * The criteria of a search of indices, in the order the project passes them. IndicesDao.searchIndices applies the
 * stations, parameter / parameters, producer, status, qualification and the dates; the others are only carried.
 */
case class SearchIndicesInput(stations: Seq[Int], login: String, parameter: Option[String], support: Option[String],
                              fraction: Option[String], point: Option[String], unit: Option[String], method: Option[String],
                              producer: Option[Int], status: Option[Int], qualification: Option[Int], startDate: Option[DateTime],
                              endDate: Option[DateTime], parameters: Option[Seq[String]])
