/*
 * Declares the agricultural reads behind the survey, exploitation, volume and PAR exports. Guice
 * binds AnormAgriDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAgriDao
import domain.agri.ServicesParameter
import domain.edition.agri.declaration.EditionEmptyVolume
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.export.ExportedData
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormAgriDao])
trait AgriDao {

  def getRealVolumesData(idExploitation: Long, yearReal: Int): Seq[EditionEmptyVolume]
  def getRealVolumesAntifreeze(idExploitation: Long, idSurvey: Long): Seq[InstallationUsageProvisional]
  /**
   * This method and every one after it return ready-made export rows, one Seq[ExportedData] per
   * line, which can go straight to a file builder.
   */
  def getExploitationsServices(params: ServicesParameter): Seq[Seq[ExportedData]]
  def getContactsSurvey(idSurvey: Long, idsExploitations: Seq[Int], login: String): Seq[Seq[ExportedData]]
  def getExportSurveyConso(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportAgencySurvey(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportSurveyConsosAll(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExploitationsConsos(idsExploitations: Seq[Long], startDate: Option[DateTime], endDate: Option[DateTime]): Seq[Seq[ExportedData]]
  def getExportSurveyUsagesReal(idSurvey: Long): Seq[Seq[ExportedData]]
  def getExportSurveyNoUses(idSurvey: Long): Seq[Seq[ExportedData]]
  /**
   * startYear and endYear are plain Int years.
   */
  def getExportVolumesHisto(startYear: Int, endYear: Int): Seq[Seq[ExportedData]]
  def getExportPARFull(idPAR: Long): Seq[Seq[ExportedData]]
}
