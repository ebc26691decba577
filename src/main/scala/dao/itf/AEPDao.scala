/*
 * Declares getAEP, whose AEPModel rows AEPExportController writes one per line.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAEPDao
import model.AEPModel

/**
 * Guice binds AnormAEPDao when no other binding is given.
 */
@ImplementedBy(classOf[AnormAEPDao])
trait AEPDao {

  def getAEP(): Seq[AEPModel]
}
