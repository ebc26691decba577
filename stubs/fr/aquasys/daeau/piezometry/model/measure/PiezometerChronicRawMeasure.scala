// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.model.measure

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.MeasureUtil
import org.joda.time.DateTime

/**
 * A measure of a piezometer (a row of chroniques_brutes) of a data type (-1: the water level): the depth of the water
 * below the landmark (value) and its level in NGF, whether it starts a series (initialPoint 1) or continues one (2),
 * its status and qualification.
 */
case class PiezometerChronicRawMeasure(piezometerId: Double, typeId: Int, date: DateTime, value: Option[Double], NGF: Option[Double],
                                       initialPoint: Option[Int] = None, status: Option[Int] = None, qualification: Option[Int] = None) {
  /** The row of an export: code, name, date, the level in NGF (ngf) or the depth, the type, status, qualification, initial point. */
  def toExportData(code: String, name: String, dataTypeName: String, ngf: Boolean, roundValue: Int, withCodes: Boolean): Seq[ExportedData] =
    Seq(ExportedData(Some(code), None, Some("string")), ExportedData(Some(name)),
      ExportedData(Some(date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
      ExportedData((if (ngf) NGF else value).map(v => BigDecimal(v).setScale(roundValue, BigDecimal.RoundingMode.HALF_UP).toString),
        Some("0." + "0" * roundValue), Some("number")),
      ExportedData(Some(dataTypeName)), ExportedData(status.flatMap(MeasureUtil.statusLabels.get)),
      ExportedData(qualification.flatMap(MeasureUtil.qualificationLabels.get)),
      ExportedData(initialPoint.map(p => if (p == 1) "Oui" else "Non"))) ++
      (if (withCodes) Seq(status, qualification, initialPoint).map(code => ExportedData(code.map(_.toString))) else Nil)
}

object PiezometerChronicRawMeasure {
  val parser: RowParser[PiezometerChronicRawMeasure] = get[Double]("codepiezometre") ~ get[Int]("typeid") ~ get[DateTime]("datemesure") ~
    get[Option[Double]]("valeur") ~ get[Option[Double]]("ngf") ~ get[Option[Int]]("pointinitial") ~ get[Option[Int]]("statut") ~
    get[Option[Int]]("qualification") map {
    case id ~ typeId ~ date ~ value ~ ngf ~ initialPoint ~ status ~ qualification =>
      PiezometerChronicRawMeasure(id, typeId, date, value, ngf, initialPoint, status, qualification)
  }
}
