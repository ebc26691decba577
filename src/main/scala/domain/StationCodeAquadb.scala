/*
 * Maps a numeric id and an optional name both to and from JSON and from SQL result rows.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class StationCodeAquadb(id: Double, name: Option[String])

object StationCodeAquadb {
  implicit val format: Format[StationCodeAquadb] = Jsonx.formatCaseClass[StationCodeAquadb]
  /**
   * Columns are read by 1-based position, so queries must select the id first and the name second;
   * a SQL NULL name becomes None.
   */
  implicit val parser: RowParser[StationCodeAquadb] = {
    get[Double](1) ~
      get[Option[String]](2) map {
      case id ~ name => StationCodeAquadb(id, name)
    }
  }
}
