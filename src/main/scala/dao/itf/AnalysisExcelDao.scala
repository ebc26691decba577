/*
 * Declares AnalysisExcel reads for a codebss, either by parameter codes, by those codes from a
 * start date, or by a selection code. Guice binds AnormAnalysisExcelDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAnalysisExcelDao
import model.AnalysisExcel
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormAnalysisExcelDao])
trait AnalysisExcelDao {

  def getAnalysisByParams(codebss: String, params: Seq[String]): Seq[AnalysisExcel]
  def getAnalysisByParamsAndDate(codebss: String, params: Seq[String], startDate: DateTime): Seq[AnalysisExcel]
  def getAnalysisBySelection(codebss: String, selectionCode: String): Seq[AnalysisExcel]
}
