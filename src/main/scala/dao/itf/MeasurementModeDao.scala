/*
 * Declares writing and reading a piezometer's MeasurementMode list by Int id. Guice binds
 * AnormMeasurementModeDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormMeasurementModeDao
import model.piezometer.MeasurementMode

@ImplementedBy(classOf[AnormMeasurementModeDao])
trait MeasurementModeDao {

  def insert(idPiezo: Int, measurements: Seq[MeasurementMode]): Unit
  def getByStation(idPiezo: Int): Seq[MeasurementMode]
}
