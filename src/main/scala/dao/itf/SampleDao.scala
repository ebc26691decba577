/*
 * Declares a station's samples between optional dates, and a point lookup from an Int id and prev.
 * Guice binds AnormSampleDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormSampleDao
import model.{QualitometerPoint, SampleAlnebex}
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {

  def getByDate(id: Double, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[SampleAlnebex]
  def getcodePoint(id: Int, prev: Int): Option[QualitometerPoint]
}
