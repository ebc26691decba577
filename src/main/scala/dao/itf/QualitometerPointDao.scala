/*
 * Declares qualitometer point reads and inserts, with an optional support filter. Guice binds
 * AnormQualitometerPointDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormQualitometerPointDao
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import model.QualitometerPoint

@ImplementedBy(classOf[AnormQualitometerPointDao])
trait QualitometerPointDao {

  def get(id: Double, support: Option[String]): Option[QualitometerPoint]
  def getAllALNEBEXByCampaign(campaignId: Double): Seq[QualitometerALNEBEX]
  /**
   * insert is overloaded: the batch form returns Unit, while the single form returns an optional
   * QualitometerPoint.
   */
  def insert(qualitometerPoints: Seq[QualitometerPoint], idqualito: Double): Unit
  def insert(point: QualitometerPoint, idqualito: Double): Option[QualitometerPoint]
  /**
   * The list is wrapped in an Option, so None and an empty list are two distinct outcomes.
   */
  def find(idQualito: Double, support: Option[String]): Option[List[QualitometerPoint]]
}
