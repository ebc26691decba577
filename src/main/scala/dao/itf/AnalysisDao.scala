/*
 * Declares the quality analysis reads behind the Zennera, search and CSV exports. Guice binds
 * AnormAnalysisDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAnalysisDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.domain.output.SearchAnalysisOutput
import fr.aquasys.daeau.quality.model.QualitometerLight
import zennera.model.{ExportZenneraAnalysisOutput, ExportZenneraSampleOutput}

@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {

  /**
   * Both Zennera reads take qualitometer as a String and the same optional list of campaign ids.
   */
  def export_zennera_prelevements(criterias: SearchAnalysisInput, qualitometer: String, campaignIds: Option[Seq[Int]]): Seq[ExportZenneraSampleOutput]
  def export_zennera_analyses(prel: Int, qualitometer: String, campaignIds: Option[Seq[Int]]): Seq[ExportZenneraAnalysisOutput]
  def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]): Seq[SearchAnalysisOutput]
  /**
   * Unlike the other reads, this one returns export rows directly, as lines of ExportedData.
   */
  def exportAnalysisCSV(criterias: SearchAnalysisInput): Seq[Seq[ExportedData]]
}
