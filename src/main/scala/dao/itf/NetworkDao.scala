/*
 * Declares network reads by mnemonic or by Double id, plus a bulk insert. Guice binds
 * AnormNetworkDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormNetworkDao
import model.{Network, QualitometerNetworkLink}

@ImplementedBy(classOf[AnormNetworkDao])
trait NetworkDao {

  def get(mnemonic: String): Option[Network]
  def getAll: Seq[Network]
  def insert(networks: Seq[Network]): Unit
  def find(id: Double): Option[Network]
  /**
   * The link table, the station-type table and the definition code are all passed in as Strings.
   */
  def findNetworksByStation(id: Double, linkTable: String, typeStationTable: String, codeDefinition: String): Seq[QualitometerNetworkLink]
}
