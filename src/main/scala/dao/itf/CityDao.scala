/*
 * Declares getCityName, which takes an optional town code. Guice binds AnormCityDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormCityDao

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {

  def getCityName(towncode: Option[String]): Option[String]
}
