// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import org.joda.time.DateTime

/**
 * The measures of a piezometer as the exports show them (see MeasureUtil for the groups). A measure's value is the depth
 * of the water: below the landmark (landmark: its NGF altitude, the depth is landmark - NGF) or below the ground
 * (groundAlti), or the one measured when neither is given; displayCote 1 shows the level in NGF instead.
 */
object PiezometryUtils {

  def getPiezoMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       validOnly: Option[Boolean] = None, group: Option[String] = None, displayCote: Option[Int] = None,
                       calculationStartDate: Option[DateTime] = None, calculationEndDate: Option[DateTime] = None,
                       measureManager: PiezometerMeasureDao, sieauParameterManager: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    // a statistic is computed on the measures of its calculation period and laid out on [startDate, endDate]
    val measures =
      if (MeasureUtil.isStatistic(group)) measureManager.getMeasures(stationId, typeId, calculationStartDate, calculationEndDate)
      else measureManager.getMeasures(stationId, typeId, startDate, endDate)
    val kept = if (validOnly.contains(true)) measures.filter(m => MeasureUtil.isValid(m.status)) else measures
    display(calculatePiezoMeasures(typeId, group, kept, None, None, None, startDate, endDate)(sieauParameterManager), displayCote)
  }

  def getPiezoMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime], altiStatut: Option[Int],
                       mode: Option[String], initialPoint: Option[Int], landmark: Option[Double], groundAlti: Option[Double])
                      (implicit measureManager: PiezometerMeasureDao, sieauParameterManager: SieauParametersDao): List[PiezometerChronicRawMeasure] = {
    val measures = measureManager.getMeasures(stationId, typeId, startDate, endDate).filter(m => altiStatut.forall(m.status.contains))
    calculatePiezoMeasures(typeId, mode, measures, initialPoint, landmark, groundAlti, startDate, endDate).toList
  }

  def getPiezoMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       qualifications: Option[List[Int]], status: Option[List[Int]], group: Option[String], displayCote: Option[Int],
                       landmark: Option[Double], groundAlti: Option[Double])
                      (implicit measureManager: PiezometerMeasureDao, sieauParameterManager: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val measures = measureManager.getMeasures(stationId, typeId, startDate, endDate)
      .filter(m => qualifications.forall(q => m.qualification.exists(q.contains)) && status.forall(s => m.status.exists(s.contains)))
    display(calculatePiezoMeasures(typeId, group, measures, None, landmark, groundAlti, startDate, endDate), displayCote)
  }

  /**
   * The measures grouped by the mode. A grouped measure starts a series (initial point 1) when one of its measures did,
   * and otherwise has the initialPoint given; its depth is recomputed from the landmark or the ground when one is given.
   */
  def calculatePiezoMeasures(typeId: Int, mode: Option[String], measures: Seq[PiezometerChronicRawMeasure], initialPoint: Option[Int],
                             landmark: Option[Double], groundAlti: Option[Double], startDate: Option[DateTime], endDate: Option[DateTime])
                            (implicit sieauParameterManager: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val grouped = mode.map(_.toUpperCase) match {
      case None | Some("ALL") => measures.map(m => m.copy(initialPoint = m.initialPoint.orElse(initialPoint)))
      case _ =>
        val stationId = measures.headOption.map(_.piezometerId).getOrElse(0d)
        val levels = MeasureUtil.group(measures.flatMap(m => m.NGF.map(m.date -> _)), mode, startDate, endDate).toMap
        val depths = MeasureUtil.group(measures.flatMap(m => m.value.map(m.date -> _)), mode, startDate, endDate).toMap
        val starts = measures.filter(_.initialPoint.contains(1)).map(_.date.withTimeAtStartOfDay()).toSet
        (levels.keySet ++ depths.keySet).toSeq.sortBy(_.getMillis).map(date =>
          PiezometerChronicRawMeasure(stationId, typeId, date, depths.get(date), levels.get(date),
            if (starts.contains(date)) Some(1) else initialPoint))
    }
    grouped.map(m => m.copy(value = depth(m, landmark, groundAlti)))
  }

  /** The altimetry system that was in force when the landmark was set: the last one that started by then, or the first one. */
  def getLandmarkSysAlti(landmark: Landmark, altimetrySystems: Seq[AltimetrySystem]): Option[AltimetrySystem] = {
    val sorted = altimetrySystems.sortBy(_.startDate.map(_.getMillis).getOrElse(0L))
    landmark.startDate.flatMap(start => sorted.filter(_.startDate.forall(!_.isAfter(start))).lastOption).orElse(sorted.headOption)
  }

  private def depth(m: PiezometerChronicRawMeasure, landmark: Option[Double], groundAlti: Option[Double]): Option[Double] =
    landmark.orElse(groundAlti) match {
      case Some(reference) => m.NGF.map(reference - _)
      case None => m.value
    }

  private def display(measures: Seq[PiezometerChronicRawMeasure], displayCote: Option[Int]): Seq[PiezometerChronicRawMeasure] =
    if (displayCote.contains(1)) measures.map(m => m.copy(value = m.NGF)) else measures
}
