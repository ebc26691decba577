/*
 * Piezometer landmark record: a height and origin, valid from a start date to an optional end.
 */
package model

import org.joda.time.DateTime

case class PiezometerLandmark(
    idQualito: Double,
    startDate: DateTime,
    endDate: Option[DateTime],
    height: Double,
    origin: Int,
    comment: Option[String],
    altimetrySystem: Option[AltimetrySystem]
)
