// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.daeau.export.ExportedData
import play.api.libs.json.{Json, OFormat}

/** A column of an IAEau dataset: its position (from 1), its name and its format ("text", "number", "integer"). */
case class AquasysDataColumn(column: Int, name: String, dataFormat: String, columnNb: Option[Int], id: Int)

object AquasysDataColumn {
  implicit val format: OFormat[AquasysDataColumn] = Json.format[AquasysDataColumn]
}

/**
 * A dataset that IAEau takes or gives: its id, its columns, the name of its file and its rows, one value a column.
 * The other fields (name, comment, source, stationType, startDate, endDate) are carried as they are; this project leaves them empty.
 */
case class AquasysData(id: Int, name: Option[String], columns: Seq[AquasysDataColumn], fileName: Option[String], comment: Option[String],
                       data: Seq[Seq[IAVal]], source: Option[String], stationType: Option[String], startDate: Option[String],
                       endDate: Option[String]) {
  /** The rows to write in a file: the column names, then one row a data row (numbers without exponent or trailing zeros). */
  def toExportFile: Seq[Seq[ExportedData]] =
    columns.sortBy(_.column).map(c => ExportedData(Some(c.name))) +:
      data.map(_.map(v => v.number match {
        case Some(n) => ExportedData(Some(BigDecimal(n).bigDecimal.stripTrailingZeros.toPlainString), None, Some("number"))
        case None => ExportedData(v.text)
      }))
}

object AquasysData {
  implicit val format: OFormat[AquasysData] = Json.format[AquasysData]
}
