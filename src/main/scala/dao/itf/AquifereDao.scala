/*
 * Declares the optional Aquifer of a piezometer. Guice binds AnormAquifereDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAquifereDao
import model.Aquifer

@ImplementedBy(classOf[AnormAquifereDao])
trait AquifereDao {

  def getByStation(idPiezometer: Double): Option[Aquifer]
}
