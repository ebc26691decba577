/*
 * Declares the optional PiezoInfoGeo of a piezometer by Double id. Guice binds
 * AnormPiezometerGeoInfoDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormPiezometerGeoInfoDao
import model.bookmark.PiezoInfoGeo

@ImplementedBy(classOf[AnormPiezometerGeoInfoDao])
trait PiezometerGeoInfoDao {

  def get(idPiezo: Double): Option[PiezoInfoGeo]
}
