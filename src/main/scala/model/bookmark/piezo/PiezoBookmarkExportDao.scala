/*
 * Lookup of a piezometer's historical min/max, bound by Guice to the Anorm implementation.
 */
package model.bookmark.piezo

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormPiezoBookmarkExportDao])
trait PiezoBookmarkExportDao {
  def getMinMaxHisto(id: Int): Option[(Double, Double)]
}
