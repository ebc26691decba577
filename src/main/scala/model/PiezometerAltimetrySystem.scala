/*
 * Altimetry record of a piezometer: altitude, nature code, validity period and optional details.
 */
package model

import org.joda.time.DateTime

case class PiezometerAltimetrySystem(idPiezo: Double, natureCode: Int, startDate: DateTime, endDate: Option[DateTime], altitude: Double, altimetrySystemId: Option[Int], productionMode: Option[Int], comment: Option[String])
