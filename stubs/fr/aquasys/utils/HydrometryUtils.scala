// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import org.joda.time.DateTime

/** The measures of a hydrometric station as the exports show them, grouped as MeasureUtil says. */
object HydrometryUtils {

  def getHydroMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime], validOnly: Option[Boolean],
                       group: Option[String], chronicManager: HydroChronicDao, sieauParameterManager: SieauParametersDao): Seq[HydroChronicMeasure] = {
    val measures = chronicManager.getMeasures(stationId, typeId, startDate, endDate)
    grouped(stationId, typeId, if (validOnly.contains(true)) measures.filter(m => MeasureUtil.isValid(m.status)) else measures, group,
      startDate, endDate)
  }

  def getHydroMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime], qualifications: Option[List[Int]],
                       status: Option[List[Int]], group: Option[String])
                      (implicit chronicManager: HydroChronicDao, sieauParameterManager: SieauParametersDao): Seq[HydroChronicMeasure] =
    grouped(stationId, typeId, chronicManager.getMeasures(stationId, typeId, startDate, endDate)
      .filter(m => qualifications.forall(q => m.qualification.exists(q.contains)) && status.forall(s => m.status.exists(s.contains))),
      group, startDate, endDate)

  private def grouped(stationId: Int, typeId: Int, measures: Seq[HydroChronicMeasure], group: Option[String], startDate: Option[DateTime],
                      endDate: Option[DateTime]): Seq[HydroChronicMeasure] = group.map(_.toUpperCase) match {
    case None | Some("ALL") => measures
    case _ => MeasureUtil.group(measures.flatMap(m => m.value.map(m.date -> _)), group, startDate, endDate)
      .map { case (date, value) => HydroChronicMeasure(stationId, typeId, date, Some(value)) }
  }
}
