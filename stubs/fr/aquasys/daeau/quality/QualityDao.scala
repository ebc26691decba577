// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.{AnalysisUltraLight, QualityFilter}

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  /** The analyses that the filter selects (see QualityFilter), on the caller's connection, by sample date. */
  def getAnalysisUltraLightWC(filter: QualityFilter)(implicit c: Connection): Seq[AnalysisUltraLight]
}

class AnormQualityDao extends QualityDao {
  def getAnalysisUltraLightWC(filter: QualityFilter)(implicit c: Connection): Seq[AnalysisUltraLight] = {
    val (conditions, values) = AnormQualityDao.conditions(filter)
    SQL(s"""SELECT a.codequalitometre, a.numprelevement, p.datedebut, a.codeparametre, a.resultat, a.coderemarque, a.limitequantification
            FROM ${AnormQualityDao.analysisTables}
            WHERE $conditions
            ORDER BY p.datedebut, a.numprelevement, a.numanalyse""").on(values: _*).as(AnalysisUltraLight.parser.*)
  }
}

object AnormQualityDao {
  /** The analyses (a) with their sample (p) and its operation (qpo). */
  val analysisTables: String =
    """chroniques_analyses a
       JOIN prelevements p ON p.codequalitometre = a.codequalitometre AND p.numprelevement = a.numprelevement
       LEFT JOIN qualitometres_points_operations qpo ON qpo.codequalitometre = p.codequalitometre AND qpo.codeoperation = p.codeoperation"""

  /** The WHERE clause of the filter's criteria over analysisTables, with the values that it binds. */
  def conditions(filter: QualityFilter): (String, Seq[NamedParameter]) = {
    val status = "coalesce(a.statutmesure, qpo.statut::varchar(1), '1') IN ('2', '3', '4')"
    val producer = "coalesce(qpo.codeproducteur, p.codeproducteurprincipal)"
    val criteria: Seq[(String, Seq[NamedParameter])] = Seq(
      filter.stationIds.map(ids => if (ids.isEmpty) "FALSE" -> Seq() else "a.codequalitometre IN ({stationIds})" -> Seq[NamedParameter]("stationIds" -> ids)),
      filter.support.map(s => "p.codesupportprincipal = {support}" -> Seq[NamedParameter]("support" -> s)),
      filter.parameters.map(ps => if (ps.isEmpty) "FALSE" -> Seq() else "a.codeparametre IN ({parameters})" -> Seq[NamedParameter]("parameters" -> ps)),
      filter.isValidated.map(v => (if (v) status else s"NOT $status") -> Seq()),
      filter.startDate.map(d => "p.datedebut >= {startDate}" -> Seq[NamedParameter]("startDate" -> d.toDate)),
      filter.endDate.map(d => "p.datedebut <= {endDate}" -> Seq[NamedParameter]("endDate" -> d.toDate)),
      filter.excludeProducers.filter(_.nonEmpty).map(ps =>
        s"($producer IS NULL OR $producer NOT IN ({excludeProducers}))" -> Seq[NamedParameter]("excludeProducers" -> ps))
    ).flatten
    ((Seq("TRUE") ++ criteria.map(_._1)).mkString(" AND "), criteria.flatMap(_._2))
  }
}
