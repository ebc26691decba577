/*
 * Declares a qualitometer's hydrological entity links, either by Double id or all at once. Guice
 * binds AnormQualitometerHydrologicalEntityLinkDao, whose name differs from the trait's.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormQualitometerHydrologicalEntityLinkDao
import model.QualitometerHydrologicalEntityLink

@ImplementedBy(classOf[AnormQualitometerHydrologicalEntityLinkDao])
trait QualitometerHydrologicalEntityDao {

  def find(idQualito: Double): Seq[QualitometerHydrologicalEntityLink]
  def getAll(): Seq[QualitometerHydrologicalEntityLink]
}
