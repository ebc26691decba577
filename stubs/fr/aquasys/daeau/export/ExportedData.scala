// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.export

import play.api.libs.json.{Json, OFormat}

/** One cell of an exported row: its value, its number or date format and its type ("string", "number", "date"). */
case class ExportedData(value: Option[String], format: Option[String] = None, formatType: Option[String] = None)

object ExportedData {
  implicit val format: OFormat[ExportedData] = Json.format[ExportedData]

  def apply(value: Option[Double], format: String, formatType: String): ExportedData =
    ExportedData(value.map(_.toString), Some(format), Some(formatType))
}
