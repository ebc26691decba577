// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.{AnalysisUltraLight, PrettyAnalysisLight, QualityAnalysis, QualityFilter}
import fr.aquasys.daeau.quality.operation.{PrettyAnalysis, PrettyOperation, QualityOperation}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  /** The analyses that the filter selects (see QualityFilter), on the caller's connection, by sample date. */
  def getAnalysisUltraLightWC(filter: QualityFilter)(implicit c: Connection): Seq[AnalysisUltraLight]

  /** The analyses that the filter selects, by sample date. */
  def getQualityAnalysis(filter: QualityFilter): Seq[QualityAnalysis]

  /** The operations that have analyses that the filter selects, by date. */
  def getOperations(filter: QualityFilter): Seq[QualityOperation]

  /** The analyses that the filter selects, with the parameter's values in the filter's threshold list. */
  def getPrettyAnalysisLight(filter: QualityFilter): Seq[PrettyAnalysisLight]

  /** The operations of getOperations, each with its point and its analyses that the filter selects. */
  def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation]
}

class AnormQualityDao @Inject()(database: Database) extends QualityDao {
  def getAnalysisUltraLightWC(filter: QualityFilter)(implicit c: Connection): Seq[AnalysisUltraLight] = {
    val (conditions, values) = AnormQualityDao.conditions(filter)
    SQL(s"""SELECT a.codequalitometre, a.numprelevement, p.datedebut, a.codeparametre, a.resultat, a.coderemarque, a.limitequantification
            FROM ${AnormQualityDao.analysisTables}
            WHERE $conditions
            ORDER BY p.datedebut, a.numprelevement, a.numanalyse""").on(values: _*).as(AnalysisUltraLight.parser.*)
  }

  def getQualityAnalysis(filter: QualityFilter): Seq[QualityAnalysis] = database.withConnection { implicit c =>
    val (conditions, values) = AnormQualityDao.conditions(filter)
    SQL(s"""SELECT a.codequalitometre, a.numprelevement, a.codelabo, a.codeparametre, a.codefraction, a.codemethode, a.codeunite,
              a.resultat, a.coderemarque, a.limitequantification
            FROM ${AnormQualityDao.analysisTables}
            WHERE $conditions
            ORDER BY p.datedebut, a.numprelevement, a.numanalyse""").on(values: _*).as(QualityAnalysis.parser.*)
  }

  def getOperations(filter: QualityFilter): Seq[QualityOperation] = database.withConnection { implicit c =>
    val (conditions, values) = AnormQualityDao.conditions(filter)
    SQL(s"""SELECT DISTINCT p.codeoperation, p.codequalitometre, coalesce(qpo.datedebut, p.datedebut) dateoperation,
              coalesce(qpo.codeproducteur, p.codeproducteurprincipal) producteur, qpo.codepoint
            FROM ${AnormQualityDao.analysisTables}
            WHERE $conditions AND p.codeoperation IS NOT NULL AND coalesce(qpo.datedebut, p.datedebut) IS NOT NULL
            ORDER BY dateoperation, p.codeoperation""").on(values: _*).as(QualityOperation.parser.*)
  }

  def getPrettyAnalysisLight(filter: QualityFilter): Seq[PrettyAnalysisLight] = database.withConnection { implicit c =>
    val (conditions, values) = AnormQualityDao.conditions(filter)
    SQL(s"""SELECT p.codeoperation, a.codeparametre, a.resultat, a.codeunite, a.coderemarque, a.codequalification, a.codemethode,
              s.seuil1, s.seuil2, s.seuil3, s.seuil4
            FROM ${AnormQualityDao.analysisTables}
              LEFT JOIN seuils_parametres s ON s.codeseuil = {threshold} AND s.codeparametre = a.codeparametre
            WHERE $conditions AND p.codeoperation IS NOT NULL
            ORDER BY p.codeoperation, a.numanalyse""").on(values :+ (("threshold" -> filter.threshold.getOrElse(-1)): NamedParameter): _*)
      .as(PrettyAnalysisLight.parser.*)
  }

  def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation] = database.withConnection { implicit c =>
    val (conditions, values) = AnormQualityDao.conditions(filter)
    val analyses = SQL(s"""SELECT p.codeoperation, a.codelabo, a.dateanalyse, a.codeparametre, a.resultat, a.codeunite,
              p.codesupportprincipal::double precision codesupport, a.codefraction, a.coderemarque, a.statutmesure, a.codequalification,
              a.codelieu, a.limitedetection, a.limitequantification, s.seuil1, s.seuil2, s.seuil3, s.seuil4
            FROM ${AnormQualityDao.analysisTables}
              LEFT JOIN seuils_parametres s ON s.codeseuil = {threshold} AND s.codeparametre = a.codeparametre
            WHERE $conditions AND p.codeoperation IS NOT NULL
            ORDER BY p.codeoperation, a.numanalyse""").on(values :+ (("threshold" -> filter.threshold.getOrElse(-1)): NamedParameter): _*)
      .as(PrettyAnalysis.parser.*).groupBy(_.operation)
    val pointParser: RowParser[((Int, Int), (Option[String], Option[String]))] = SqlParser.int("codequalitometre") ~
      SqlParser.int("codepoint") ~ SqlParser.get[Option[String]]("code") ~ SqlParser.get[Option[String]]("nom") map {
      case q ~ p ~ code ~ name => (q, p) -> ((code, name))
    }
    val points = SQL"SELECT codequalitometre, codepoint, code, nom FROM qualitometres_points".as(pointParser.*).toMap
    getOperations(filter).map(op => {
      val point = op.point.flatMap(p => points.get((op.qualitometer, p)))
      PrettyOperation(op, point.flatMap(_._1), point.flatMap(_._2), analyses.getOrElse(op.id, Nil))
    })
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
      filter.producer.filter(_.nonEmpty).map(ps => s"$producer IN ({producers})" -> Seq[NamedParameter]("producers" -> ps)),
      filter.laboratory.filter(_.nonEmpty).map(ls => "a.codelabo IN ({laboratories})" -> Seq[NamedParameter]("laboratories" -> ls)),
      filter.campaign.map(campaign => "a.codequalitometre IN (SELECT codesite FROM campagnes_sites WHERE codecampagne = {campaign} AND typestation = 3)" ->
        Seq[NamedParameter]("campaign" -> campaign.toInt)),
      filter.excludeProducers.filter(_.nonEmpty).map(ps =>
        s"($producer IS NULL OR $producer NOT IN ({excludeProducers}))" -> Seq[NamedParameter]("excludeProducers" -> ps))
    ).flatten
    ((Seq("TRUE") ++ criteria.map(_._1)).mkString(" AND "), criteria.flatMap(_._2))
  }
}
