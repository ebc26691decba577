package util

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicMeasure
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicMeasure
import fr.aquasys.utils.MeasureUtil
import org.joda.time.DateTime

/** The rows that a model's measure bookmarks (#CHRONIQUES, #DATA_...) write: the date, the value and the status, 3 cells. */
object ExportUtil {

  /** The value is the one that the measure shows: the depth, or the level in NGF (see PiezometryUtils' displayCote). */
  def exportMeasurePiezo(measure: PiezometerChronicRawMeasure): Seq[ExportedData] = row(measure.date, measure.value, measure.status)

  def exportMeasureHydro(measure: HydroChronicMeasure): Seq[ExportedData] = row(measure.date, measure.value, measure.status)

  def exportMeasurePluvio(measure: PluvioChronicMeasure): Seq[ExportedData] = row(measure.date, measure.value, measure.status)

  private def row(date: DateTime, value: Option[Double], status: Option[Int]): Seq[ExportedData] = Seq(
    ExportedData(Some(date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
    ExportedData(value.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(status.flatMap(MeasureUtil.statusLabels.get))
  )
}
