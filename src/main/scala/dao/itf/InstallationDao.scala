/*
 * Declares installation reads, two of which return export rows directly. Guice binds
 * AnormInstallationDao. This trait is separate from the library's InstallationDao of the same
 * name.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormInstallationDao
import fr.aquasys.daeau.export.ExportedData
import model.ExportStepBasins

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {

  def getInstallationsDataFull(ids: Seq[Int]): Seq[Seq[ExportedData]]
  def getStepBasins(id: Int): Seq[ExportStepBasins]
  def getHydroObsCampaign(idCampaign: Int): Seq[Seq[ExportedData]]
}
