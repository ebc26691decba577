// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.model

import org.joda.time.DateTime

/** A reading of a materiel: measureType 1 is a volume (from measureDate to endDate), 2 an index. */
case class MaterielChronicle(idMat: Long, measureDate: Option[DateTime], endDate: Option[DateTime], value: Option[Double],
                             measureType: Int)
