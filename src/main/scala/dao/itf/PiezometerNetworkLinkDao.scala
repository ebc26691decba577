/*
 * Declares piezometer network links: all of them, by station, or by network. Only getByStation
 * returns the output form. Guice binds AnormPiezometerNetworkLinkDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormPiezometerNetworkLinkDao
import model.PiezometerNetworkLink
import model.piezometer.PiezometerNetworkLinkOutput

@ImplementedBy(classOf[AnormPiezometerNetworkLinkDao])
trait PiezometerNetworkLinkDao {

  def getAll(): Seq[PiezometerNetworkLink]
  def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLinkOutput]
  def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink]
}
