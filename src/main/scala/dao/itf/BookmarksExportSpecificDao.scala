/*
 * Declares getMatKeyName, an optional name for a Double key. Guice binds
 * AnormBookmarksSpecificDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormBookmarksSpecificDao

@ImplementedBy(classOf[AnormBookmarksSpecificDao])
trait BookmarksExportSpecificDao {

  def getMatKeyName(keyId: Double): Option[String]
}
