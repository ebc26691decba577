package util

import java.sql.{Connection, Timestamp}

import anorm.SqlParser._
import anorm._
import domain.output.PointShared
import fr.aquasys.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/**
 * Shared pieces of the agri editions: labels, how many exploitations share a point or a materiel, and the volumes read on
 * a materiel.
 */
object EditionUtil {

  /** The export type and the ids of the installations to export: {"type": "csv", "ids": [1, 2]}. */
  val idExploitationAndIdSurveyReads: Reads[(String, Seq[Int])] = (
    (JsPath \ "type").read[String] and
      (JsPath \ "ids").read[Seq[Int]]
    ).tupled

  /** The label of the Sandre code, or "" when there is none. */
  def getSandreLabel(sandreCode: Option[SandreCode]): String = sandreCode.map(_.name).getOrElse("")

  /** The label of the irrigation mode, or None when the mode is unknown or not given. */
  def getIrrigationModeLabel(irrigationModes: Seq[TypeIrrigation], irrigationMode: Option[Int]): Option[String] =
    irrigationMode.flatMap(mode => irrigationModes.find(_.id == mode)).flatMap(_.name)

  private def startOfYear(year: Int): Timestamp = new Timestamp(new DateTime(year, 1, 1, 0, 0).getMillis)

  /**
   * How many exploitations have the point during the year (this one included), and the codifications of the other ones
   * joined with ", " ("" when the point is not shared).
   */
  def getNbSharedExploitationForPoint(idInstallation: Long, year: Int, idExploitation: Long)(implicit c: Connection): (Int, String) = {
    val shared = SQL"""SELECT count(DISTINCT pt.codeexploitation)::int,
                              string_agg(DISTINCT ae.codification, ', ') FILTER (WHERE pt.codeexploitation <> $idExploitation)
                       FROM agri_exploitations_points_prelevements pt
                            LEFT JOIN agri_exploitations ae ON (ae.codeexploitation = pt.codeexploitation)
                       WHERE pt.codeinstallation = $idInstallation
                         AND (pt.datedebut IS NULL OR pt.datedebut < ${startOfYear(year + 1)})
                         AND (pt.datefin IS NULL OR pt.datefin >= ${startOfYear(year)})""".as(PointShared.parser.single)
    (shared.nbShared, shared.sharedLabel.getOrElse(""))
  }

  /** How many exploitations have, during the year, a point on which the pump is. */
  def getNbSharedExploitationForPump(idPump: Int, year: Int)(implicit c: Connection): Int =
    SQL"""SELECT count(DISTINCT pt.codeexploitation)::int
          FROM mat_divers_situations pump
               INNER JOIN agri_exploitations_points_prelevements pt ON (pt.codeinstallation = pump.codesite)
          WHERE pump.typesite = 7 AND pump.id = $idPump
            AND (pump.datesituation IS NULL OR pump.datesituation < ${startOfYear(year + 1)})
            AND (pump.datefinsituation IS NULL OR pump.datefinsituation >= ${startOfYear(year)})
            AND (pt.datedebut IS NULL OR pt.datedebut < ${startOfYear(year + 1)})
            AND (pt.datefin IS NULL OR pt.datefin >= ${startOfYear(year)})""".as(scalar[Int].single)

  /** How many exploitations have, during the year, a point with a pump on which the counter is. */
  def getNbSharedExploitationForCounter(idCounter: Int, year: Int)(implicit c: Connection): Int =
    SQL"""SELECT count(DISTINCT pt.codeexploitation)::int
          FROM mat_divers_situations counter
               INNER JOIN mat_divers_situations pump ON (pump.typesite = 7 AND pump.id = counter.codesite)
               INNER JOIN agri_exploitations_points_prelevements pt ON (pt.codeinstallation = pump.codesite)
          WHERE counter.typesite = 8 AND counter.id = $idCounter
            AND (counter.datesituation IS NULL OR counter.datesituation < ${startOfYear(year + 1)})
            AND (counter.datefinsituation IS NULL OR counter.datefinsituation >= ${startOfYear(year)})
            AND (pump.datesituation IS NULL OR pump.datesituation < ${startOfYear(year + 1)})
            AND (pump.datefinsituation IS NULL OR pump.datefinsituation >= ${startOfYear(year)})
            AND (pt.datedebut IS NULL OR pt.datedebut < ${startOfYear(year + 1)})
            AND (pt.datefin IS NULL OR pt.datefin >= ${startOfYear(year)})""".as(scalar[Int].single)

  /**
   * The share (in %) of the materiel that the exploitation has: linkType 1 for a pump (idElement1 the point, idElement2 the
   * pump), 2 for a counter (the pump, then the counter). 33.5 gives "33,5"; Some("") when no share is set.
   */
  def getExploitMatRepartition(idExploitation: Long, linkType: Int, idElement1: Long, idElement2: Long)(implicit c: Connection): Option[String] = {
    val repartition = SQL"""SELECT repartition FROM agri_repartition_exploitation_materiel
                            WHERE codeexploitation = $idExploitation AND typelien = $linkType
                              AND idelement1 = $idElement1 AND idelement2 = $idElement2 LIMIT 1""".as(scalar[Option[Double]].singleOpt).flatten
    StringUtil.formatThousandNullableDouble(repartition, true).orElse(Some(""))
  }

  /** The sum of the volume readings (measureType 1) among the chronicles, or None when there is none. */
  def getTotalEstimatedByReadMode(chronicles: Seq[MaterielChronicle]): Option[Double] = {
    val volumes = chronicles.filter(_.measureType == 1).flatMap(_.value)
    if (volumes.isEmpty) None else Some(volumes.sum)
  }

  /**
   * The volume that the index readings (measureType 2) of the materiel among the chronicles give: the last index minus the
   * first, times the coefficient (1 when not given). None with fewer than two readings.
   */
  def getTotalIndexChronicles(idMat: Long, coefficient: Option[Double], chronicles: Seq[MaterielChronicle]): Option[Double] = {
    val indexes = chronicles.filter(chronicle => chronicle.idMat == idMat && chronicle.measureType == 2 && chronicle.value.isDefined)
      .sortBy(_.measureDate.map(_.getMillis))
    if (indexes.size < 2) None
    else Some((indexes.last.value.get - indexes.head.value.get) * coefficient.getOrElse(1.0))
  }

  /**
   * The volume that the stored index readings (mat_chroniques, typemesure 2) of the materiel give over the year: the last
   * index of the year minus the first, times the coefficient (1 when not given). None with fewer than two readings.
   */
  def getTotalIndexByReadMode(idMat: Long, year: Double, coefficient: Option[Double])(implicit c: Connection): Option[Double] = {
    val indexes = SQL"""SELECT mesure FROM mat_chroniques
                        WHERE idmateriel = $idMat AND typemesure = 2 AND mesure IS NOT NULL
                          AND datemesure >= ${startOfYear(year.toInt)} AND datemesure < ${startOfYear(year.toInt + 1)}
                        ORDER BY datemesure""".as(scalar[Double].*)
    if (indexes.size < 2) None
    else Some((indexes.last - indexes.head) * coefficient.getOrElse(1.0))
  }

  /**
   * The model that the declaration's survey names for the edition type (the survey setting of that name, e.g.
   * "agriDeclaration"). Throws when the survey names none.
   */
  def getDefaultModelName(idDeclaration: Long, editionType: String)(implicit c: Connection): String =
    SQL"""SELECT p.valeur FROM agri_enquetes_parametres p INNER JOIN agri_declarations d ON (d.enqueteid = p.enqueteid)
          WHERE d.id = $idDeclaration AND p.parametre = $editionType AND p.valeur IS NOT NULL LIMIT 1"""
      .as(scalar[String].singleOpt)
      .getOrElse(throw new Exception("No default " + editionType + " model for the survey of declaration " + idDeclaration))

  /**
   * The model that names, for the edition type, the type 1 survey of the year in which the exploitation has a declaration
   * (the latest ending one, as the notification picks it). Throws when it names none.
   */
  def getDefaultModelName(year: Int, idExploitation: Long, editionType: String)(implicit c: Connection): String =
    SQL"""SELECT p.valeur FROM agri_enquetes_parametres p INNER JOIN agri_enquetes ae ON (ae.id = p.enqueteid)
          WHERE ae.annee = $year AND ae.typeenquete = 1 AND p.parametre = $editionType AND p.valeur IS NOT NULL
            AND ae.id IN (SELECT ad.enqueteid FROM agri_declarations ad WHERE ad.codeexploitation = $idExploitation)
          ORDER BY ae.datefin DESC LIMIT 1"""
      .as(scalar[String].singleOpt)
      .getOrElse(throw new Exception("No default " + editionType + " model for the " + year + " survey of exploitation " + idExploitation))
}
