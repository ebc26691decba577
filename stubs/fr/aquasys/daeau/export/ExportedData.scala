// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.export

import play.api.libs.json.{Json, OFormat}

/** One cell of an exported row: its value, its number or date format, its type ("string", "number", "date", "void") and colour. */
case class ExportedData(value: Option[String], format: Option[String] = None, cellType: Option[String] = None,
                        color: Option[String] = None) {
  def this(value: String) = this(Some(value))

  def this(value: Option[Double]) = this(value.map(_.toString))

  def this(value: Option[Double], format: String, formatType: String) = this(value.map(_.toString), Some(format), Some(formatType))
}

object ExportedData {
  implicit val format: OFormat[ExportedData] = Json.format[ExportedData]

  def apply(value: Option[String], format: Option[String], formatType: Option[String]): ExportedData =
    new ExportedData(value, format, formatType, None)

  def apply(value: Option[Double], format: String, formatType: String): ExportedData =
    new ExportedData(value.map(_.toString), Some(format), Some(formatType), None)

  /** A header cell: its value is the label. */
  def apply[T](label: Option[String]): ExportedData = new ExportedData(label)
}
