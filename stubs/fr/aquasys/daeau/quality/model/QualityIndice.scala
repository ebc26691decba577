// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.model

import org.joda.time.DateTime

/** An index measured at a qualitometer (a row of qualitometres_indices), with the station's code and name. */
case class QualityIndice(stationId: Double, stationCode: String, stationName: Option[String], startDate: Option[DateTime],
                         result: Option[Double], status: Option[String], qualification: Option[String], parameter: Option[String])
