package model

/**
  * station location
  */
case class Location(stationId: Double, projection: Option[Double], x: Double, y: Double)
