/*
 * Declares the optional water mass link of a piezometer or a qualitometer by Double code. Guice
 * binds AnormWatermassDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormWatermassDao
import model.{WaterMassLinkPiezometer, WaterMassLinkQualitometer}

@ImplementedBy(classOf[AnormWatermassDao])
trait WatermassDao {

  def getByStationPiezo(codePiezo: Double): Option[WaterMassLinkPiezometer]
  def getByStationQualito(codeQualito: Double): Option[WaterMassLinkQualitometer]
}
