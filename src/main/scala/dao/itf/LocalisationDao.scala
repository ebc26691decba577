/*
 * Declares the optional Z values of qualitometers and piezometers by Double code. Guice binds
 * AnormLocalisationDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormLocalisationDao

@ImplementedBy(classOf[AnormLocalisationDao])
trait LocalisationDao {

  def getQualitoZAxis(codeQualito: Double): Option[Double]
  def getPiezoZAxis(codePiezo: Double): Option[Double]
}
