/*
 * Declares the ADES export persistence operations: journal updates for changed stations, and
 * history lookups keyed by num. Guice binds it to the Anorm implementation.
 */
package zennera.adesExportDao

import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import fr.aquasys.daeau.export.zennera.ZenneraHistory

@ImplementedBy(classOf[AnormAdesExportDao])
trait AdesExportDao {

  def updateAdesJournalisationWithUpdateDate(stations : Seq[Int], date : DateTime, jobExecutionId : Option[Long], user : String, quality : Boolean) : Int
  def isAdesQualite(bss : String, num : Double) : Boolean
  def findHistory(num : Double, quality : Boolean) : Option[ZenneraHistory]

}
