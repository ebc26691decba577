// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.output

/** A central (a row of mat_centrales): its serial number, its type and its provider (intervenants). */
case class CentralOutput(id: Int, serialNumber: Option[String], centralType: Option[Int], providerId: Option[Int])

/** A sensor (a row of mat_capteurs): its serial number, its type and its provider (intervenants). */
case class SensorOutput(id: Int, serialNumber: Option[String], sensorType: Option[Int], providerId: Option[Int])

/** A type of central or of sensor. */
case class MaterielType(id: Int, name: Option[String])
