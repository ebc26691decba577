/*
 * Declares a station's contributor links, read separately for piezometers and for qualitometers by
 * Int id. Guice binds AnormContributorLinkDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormContributorLinkDao
import model.{PiezometerContributorLink, QualitometerContributorLinkOutput}

@ImplementedBy(classOf[AnormContributorLinkDao])
trait ContributorLinkDao {

  def getByStationPiezo(idPiezometer: Int): Seq[PiezometerContributorLink]
  def getByStationQualito(idQualitometer: Int): Seq[QualitometerContributorLinkOutput]
}
