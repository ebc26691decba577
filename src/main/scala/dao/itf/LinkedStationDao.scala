/*
 * Declares the LinkedStation rows for a codebss. Guice binds AnormLinkedStationDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormLinkedStationDao
import model.LinkedStation

@ImplementedBy(classOf[AnormLinkedStationDao])
trait LinkedStationDao {

  def getLinkedStations(codebss: String): Seq[LinkedStation]
}
