/*
 * Builds the catchment evolution export. getAllQualitometerPoint selects the sampling points tied
 * to a known qualitometer, optionally narrowed by department, water mass and current SDAGE.
 * getDataExportEvolution turns each point into one row of exported cells. It loads the user's
 * catchment parameters and thresholds once, then opens a single connection and queries nitrate,
 * pesticide and pesticide-sum analyses per point, plus a comparison period when both comparison
 * dates are set. getTrend reads the latest Mann-Kendall result on the caller's connection. A point
 * whose qualitometer or catchment is not found produces no row.
 */
package catchment.anorm

import java.sql.Connection

import anorm._
import catchment.constant.CatchmentExportConstants
import catchment.domain.{ExportEvolutionParam, Trend}
import catchment.itf.CatchmentExportDao
import fr.aquasys.daeau.catchment.itf.{CatchmentAnalysisDao, CatchmentDao}
import fr.aquasys.daeau.catchment.model.{CatchmentOptionsState, CatchmentParam, CatchmentPoint}
import fr.aquasys.daeau.catchment.utils.CatchmentUtil
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.threshold.{ParameterThreshold, ThresholdDao}
import fr.aquasys.daeau.quality.utils.AnalysisUtil
import fr.aquasys.daeau.referentials.department.itf.DepartmentDao
import javax.inject.Inject
import play.api.db.Database

/**
 * Every constructor parameter is implicit, so the database and the DAOs are all in implicit scope
 * inside the class body.
 */
class AnormCatchmentExportDao @Inject() (implicit database: Database, catchmentDao: CatchmentDao,
                                         catchmentAnalysisDao : CatchmentAnalysisDao,
                                         qualitometerDao: QualitometerDao, thresholdDao: ThresholdDao,
                                         departmentDao: DepartmentDao,qualityDao:QualityDao) extends CatchmentExportDao {

  /**
   * The LEFT JOIN on qualitometres combined with the q.codequalitometre notnull test keeps only
   * points whose codebss, cut at the first '/', matches a qualitometer's codebss.
   */
  def getAllQualitometerPoint(param: ExportEvolutionParam) : Seq[CatchmentPoint] = {
    database.withConnection { implicit connection =>
      // Each code is quoted by hand and its single quotes doubled, because #$ below pastes the
      // text as raw SQL, not as a bind value. For example List("2A", "o'x") gives '2A','o''x'. An
      // absent or empty list gives "", which adds no condition.
      val listDepartments = param.departments.getOrElse(List()).map(dep => "'" + String.valueOf(dep).replace("'", "''") + "'").mkString(",")
      val testDepartments =
        if(listDepartments.nonEmpty)
          s"""AND c.departement IN ($listDepartments)"""
        else
          ""
      // Water mass codes go through the same quoting as departments and filter on c.codeme.
      val listWatermass = param.watermass.getOrElse(List()).map(w => "'" + String.valueOf(w).replace("'", "''") + "'").mkString(",")
      val testWatermass =
        if(listWatermass.nonEmpty)
          s"""AND c.codeme IN ($listWatermass)"""
        else
          ""

      // The sdages CTE keeps only rows whose start and end dates surround now(). Requiring a
      // joined row therefore drops catchments with no SDAGE currently in force.
      val testSdages =
        if(param.useActiveSDAGE.getOrElse(false)) "AND sdages.idcaptage notnull"
        else ""
      // the optional conditions are inserted literally into the query
      SQL"""
            WITH sdages AS (SELECT * FROM aep_captages_sdages s WHERE s.datedebut < now() AND s.datefin > now())
            SELECT p.*
            FROM aep_captages_points p
                     LEFT JOIN aep_captages c ON c.idcaptage = p.idcaptage
                     LEFT JOIN sdages on sdages.idcaptage = c.idcaptage
                     LEFT JOIN qualitometres q ON split_part(p.codebss, '/', 1) = q.codebss
            WHERE q.codequalitometre notnull #$testDepartments #$testWatermass #$testSdages
        """.as(CatchmentPoint.parser.*)
    }
  }

  /**
   * The stored parametres column is compared as one string, so the codes are sorted numerically
   * first. Seq("1340", "1200") becomes "1200,1340". A non-numeric code makes toInt throw
   * NumberFormatException.
   */
  override def getTrend(qualitoId: Double, parameters: Seq[String])(implicit c: Connection): Option[Trend] = {
    val orderedParameters = parameters.sortBy(_.toInt).mkString(",")
    // The CTE already fixes the qualitometer and the statistic type, so the subquery reduces to
    // the latest datecalcul. singleOpt gives None when there is no trend and fails when two rows
    // share that date.
    SQL"""
            WITH tendance AS (SELECT ct.*
                  FROM aep_captages_tendances ct
                  WHERE ct.codequalitometre = $qualitoId
                    AND ct.typestatistique = 'MANN_KENDALL'
                    AND ct.parametres = $orderedParameters)
            SELECT t.datecalcul, t.resultat1, t.coefficient1
            FROM tendance t
            WHERE (t.codequalitometre, t.typestatistique, t.datecalcul) IN
                  (SELECT a.codequalitometre, a.typestatistique, max(a.datecalcul)
                   FROM tendance AS a
                   GROUP BY a.codequalitometre, a.typestatistique)
        """.as(Trend.parser.singleOpt)
  }

  /**
   * A missing specificThreshold gives no thresholds. So does a non-numeric value, on which toInt
   * throws.
   */
  private def getThresholds(param: CatchmentParam): Seq[ParameterThreshold] = {
    if(param.specificThreshold.isDefined) {
      try {
        thresholdDao.findParameterThresholds(param.specificThreshold.get.toInt)
      } catch {
        case _: NumberFormatException => Seq()
      }
    } else {
      Seq()
    }
  }

  /**
   * Rows come back in the order of points, with skipped points removed.
   */
  override def getDataExportEvolution(input: ExportEvolutionParam, points: Seq[CatchmentPoint], user: String): Seq[Seq[ExportedData]] = {
    // The user's parameters, the department list and the thresholds are read once, before the
    // connection opens, and are shared by every point.
    val param = catchmentDao.getCatchmentParam(user)
    val depatments = departmentDao.getAll
    val thresholds = getThresholds(param)
    val options = CatchmentOptionsState(param.thresholdNitrates, param.thresholdPesticides1,
      param.thresholdPesticides2, thresholds, param.calculationMethod, input.usedCriteria, param.methodLQ, param.lqValue)
    // If no dedicated sum list is configured, the pesticide list is also used for the sums and for
    // the sum trend.
    val listSumPesticides = if(param.listSumPesticides.nonEmpty) param.listSumPesticides else param.pesticides
    // Nitrates parameter code
    val nitrates = List("1340")
    // One connection serves every point, and getTrend receives it implicitly.
    database.withConnection { implicit connection =>
      points.map(point => {
        // Only the part of the point code before the first '/' is used, matching the split_part
        // join in getAllQualitometerPoint.
        val oqualitometer = qualitometerDao.getWC(point.code.split("/")(0))
        val ocatchment = catchmentDao.getWC(point.id)
        if (oqualitometer.isDefined && ocatchment.isDefined) {
          val qualitometer = oqualitometer.get
          val catchment = ocatchment.get

          // All filters in this method share the qualitometer, the "3" value, validated-only
          // results and excludeProducers. They differ only in parameter list and date range.
          val filtersNitrates = QualityFilter(Some(Seq(qualitometer.id.toInt)), None, None,
            None, Some("3"), None, Some(nitrates), None, None, None, None, None, None, isValidated = Some(true), None, None, None,
            None, None, Some(input.startDate), Some(input.endDate), None, None, None, excludeProducers = Some(param.excludeProducers), None,
            None, None, None, None, None, None, None, None, None, None, None)
          val nitratesAnalysis = qualityDao.getAnalysisUltraLightWC(filtersNitrates)

          // A comparison needs both dates. Otherwise an empty Seq reaches calculateEvolution.
          val compareNitratesAnalysis = (input.compareStartDate, input.compareEndDate) match {
            case (Some(_), Some(_)) =>
              val filters = QualityFilter(Some(Seq(qualitometer.id.toInt)), None, None,
                None, Some("3"), None, Some(List("1340")), None, None, None, None, None, None, isValidated = Some(true), None, None, None,
                None, None, input.compareStartDate, input.compareEndDate, None, None, None, excludeProducers = Some(param.excludeProducers), None,
                None, None, None, None, None, None, None, None, None, None, None)
              qualityDao.getAnalysisUltraLightWC(filters)
            case _ =>
              Seq()
          }

          val filtersPesticides = QualityFilter(Some(Seq(qualitometer.id.toInt)), None, None, None, Some("3"), None,
            Some(param.pesticides), None, None, None, None, None, None, isValidated = Some(true), None, None, None, None, None,
            Some(input.startDate), Some(input.endDate), None, None, None, excludeProducers = Some(param.excludeProducers), None, None, None,
            None, None, None, None, None, None, None, None, None)
          val pesticidesAnalysis = qualityDao.getAnalysisUltraLightWC(filtersPesticides)

          val filtersSumPesticides = QualityFilter(Some(Seq(qualitometer.id.toInt)), None, None, None, Some("3"), None,
            Some(listSumPesticides), None, None, None, None, None, None, isValidated = Some(true), None, None, None, None, None,
            Some(input.startDate), Some(input.endDate), None, None, None, excludeProducers = Some(param.excludeProducers), None, None, None,
            None, None, None, None, None, None, None, None, None)
          // Sum analyses come from catchmentAnalysisDao.getSumAnalysisWC, while the per-substance
          // analyses come from qualityDao.
          val sumPesticidesAnalysis = catchmentAnalysisDao.getSumAnalysisWC(filtersSumPesticides)

          // Same rule as the nitrate comparison: both comparison dates are required, else an empty
          // Seq.
          val compareSumPesticidesAnalysis = (input.compareStartDate, input.compareEndDate) match {
            case (Some(_), Some(_)) =>
              val filters = QualityFilter(Some(Seq(qualitometer.id.toInt)), None, None, None, Some("3"), None,
                Some(listSumPesticides), None, None, None, None, None, None, isValidated = Some(true), None, None, None, None, None,
                input.compareStartDate, input.compareEndDate, None, None, None, excludeProducers = Some(param.excludeProducers), None, None, None,
                None, None, None, None, None, None, None, None, None)
              catchmentAnalysisDao.getSumAnalysisWC(filters)
            case _ =>
              Seq()
          }

          // Trends are looked up under the same parameter lists as the analyses, sorted
          // numerically inside getTrend.
          val trendNitrates = getTrend(qualitometer.id, nitrates)
          val trendSumPesticides = getTrend(qualitometer.id, listSumPesticides)

          // The contamination state uses main-period analyses only. Comparison data feeds just the
          // two evolution cells.
          val state = CatchmentUtil.getContaminationState(nitratesAnalysis, pesticidesAnalysis, sumPesticidesAnalysis, options)
          // depName is None when the catchment has no department or its code is absent from the
          // list. It is "" when the department exists without a name.
          val depName = catchment.department.flatMap(dep => depatments.find(_.code == dep).map(_.name.getOrElse("")))

          // Each row holds 28 cells in a fixed order. Numeric statistics use the pattern "0.00000"
          // and the two evolutions use "0.00". A trend coefficient of 0 reads "Aucune tendance",
          // positive "Hausse", negative "Baisse", and a missing trend leaves the cell empty.
          Seq(
            ExportedData(catchment.code),
            ExportedData(catchment.name),
            ExportedData(catchment.department),
            ExportedData(depName),
            new ExportedData(qualitometer.x),
            new ExportedData(qualitometer.y),
            new ExportedData(qualitometer.projection),
            new ExportedData(if(point.mainPoint.getOrElse(false)) "Oui" else "Non"),
            ExportedData(CatchmentExportConstants.statesLabel.get(state)),
            new ExportedData(param.thresholdNitrates, "0.00000", "number"),
            new ExportedData(AnalysisUtil.searchMinResult(nitratesAnalysis), "0.00000", "number"),
            new ExportedData(AnalysisUtil.calculateAverage(nitratesAnalysis, param.methodLQ, param.lqValue), "0.00000", "number"),
            new ExportedData(AnalysisUtil.searchP90Result(nitratesAnalysis), "0.00000", "number"),
            new ExportedData(AnalysisUtil.searchMaxResult(nitratesAnalysis), "0.00000", "number"),
            new ExportedData(param.thresholdPesticides2, "0.00000", "number"),
            new ExportedData(CatchmentUtil.averageOfAnnualAverageSumPesticides(sumPesticidesAnalysis), "0.00000", "number"),
            new ExportedData(CatchmentUtil.maxAverageOfAnnualAverageByParameter(pesticidesAnalysis), "0.00000", "number"),
            new ExportedData(CatchmentUtil.maxOfAnnualAverageSumPesticides(sumPesticidesAnalysis), "0.00000", "number"),
            new ExportedData(AnalysisUtil.searchMaxResult(pesticidesAnalysis), "0.00000", "number"),
            new ExportedData(CatchmentUtil.maxSumPesticides(sumPesticidesAnalysis), "0.00000", "number"),
            new ExportedData(CatchmentUtil.nitratesNonConformityPercentage(nitratesAnalysis, options), "0.00000", "number"),
            new ExportedData(CatchmentUtil.substanceNonConformityPercentage(pesticidesAnalysis, options), "0.00000", "number"),
            new ExportedData(CatchmentUtil.sumPesticidesNonConformityPercentage(sumPesticidesAnalysis, options), "0.00000", "number"),
            new ExportedData(CatchmentUtil.pesticidesNonConformityPercentage(pesticidesAnalysis, sumPesticidesAnalysis, options), "0.00000", "number"),
            ExportedData(trendNitrates.map(t => if (t.coefficient == 0) "Aucune tendance" else if (t.coefficient > 0) "Hausse" else "Baisse")),
            ExportedData(trendSumPesticides.map(t => if (t.coefficient == 0) "Aucune tendance" else if (t.coefficient > 0) "Hausse" else "Baisse")),
            new ExportedData(CatchmentUtil.calculateEvolution(nitratesAnalysis, compareNitratesAnalysis, options), "0.00", "number"),
            new ExportedData(CatchmentUtil.calculateSumPesticidesEvolution(sumPesticidesAnalysis, compareSumPesticidesAnalysis), "0.00", "number")
          )
        } else {
          // An empty row marks a skipped point and is removed by the filter after the map.
          Seq()
        }
      }).filter(_.nonEmpty)
    }
  }
}
