/*
 * Declares altitude reads for qualitometers and piezometers by Double code. Guice binds
 * AnormAltimetryDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAltimetryDao
import model.AltimetrySystem

@ImplementedBy(classOf[AnormAltimetryDao])
trait AltimetryDao {

  def getQualitoAltitude(codeQualito: Double): Option[Double]
  def getPiezoAltitude(codePiezo: Double): Option[Double]
  def getByStation(codePiezo: Double): Seq[AltimetrySystem]
}
