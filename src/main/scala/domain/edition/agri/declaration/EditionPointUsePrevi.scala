/*
 * Describes one record keyed by a required point code, with optional descriptive, soil,
 * irrigation, volume and comment fields. The companion object lets the record be read from a SQL
 * result row through an Anorm parser and written or read as JSON through a Play format. Data
 * therefore flows from a query whose columns match the parser's positions, into an instance, and
 * out as JSON.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json._

/**
 * Only pointCode is required; every other field defaults to None, so an instance can be built from
 * the code alone. Area and volumes each appear twice: as Double fields (irrigatedAreaDb,
 * volumeAskedDb, volumeLowWaterAskedDb) and as String fields, filled from separate columns.
 */
case class EditionPointUsePrevi(pointCode: String,
                           pointName: Option[String] = None,
                           pointNumOuvrage: Option[String] = None,
                           pointCodeCounters: Option[String] = None,
                           pointSerialNumCounters: Option[String] = None,
                           pointLocalisation: Option[String] = None,
                           pointCity: Option[String] = None,
                           pointCadastre: Option[String] = None,
                           pointSituation: Option[String] = None,
                           cultureName: Option[String] = None,
                           groundType: Option[String] = None,
                           groundDepth: Option[String] = None,
                           groundRequest: Option[String] = None,
                           irrigType: Option[String] = None,
                           irrigMode: Option[String] = None,
                           irrigatedAreaDb: Option[Double] = None,
                           nbRotation: Option[Int] = None,
                           volumeAskedDb: Option[Double] = None,
                           volumeLowWaterAskedDb: Option[Double] = None,
                           comment: Option[String] = None,
                           pointTypePrel: Option[String] = None,
                           pointBV: Option[String] = None,
                           irrigatedArea: Option[String] = None,
                           volumeAsked: Option[String] = None,
                           volumeLowWaterAsked: Option[String] = None
                          )

object EditionPointUsePrevi {
  /**
   * Field names become the JSON keys, so renaming a field changes the JSON shape. Jsonx builds the
   * format for this 25-field class.
   */
  implicit val format: Format[EditionPointUsePrevi] = Jsonx.formatCaseClass[EditionPointUsePrevi]

  val parser: RowParser[EditionPointUsePrevi] = {
    // Columns are read by 1-based position, not by name, so the SELECT must return these 25
    // columns in exactly this order. A null in column 1 makes the row fail to parse, since
    // pointCode is not optional. Column 17 must hold an integer for nbRotation.
    SqlParser.get[String](1) ~
      SqlParser.get[Option[String]](2) ~
      SqlParser.get[Option[String]](3) ~
      SqlParser.get[Option[String]](4) ~
      SqlParser.get[Option[String]](5) ~
      SqlParser.get[Option[String]](6) ~
      SqlParser.get[Option[String]](7) ~
      SqlParser.get[Option[String]](8) ~
      SqlParser.get[Option[String]](9) ~
      SqlParser.get[Option[String]](10) ~
      SqlParser.get[Option[String]](11) ~
      SqlParser.get[Option[String]](12) ~
      SqlParser.get[Option[String]](13) ~
      SqlParser.get[Option[String]](14) ~
      SqlParser.get[Option[String]](15) ~
      SqlParser.get[Option[Double]](16) ~
      SqlParser.get[Option[Int]](17) ~
      SqlParser.get[Option[Double]](18) ~
      SqlParser.get[Option[Double]](19) ~
      SqlParser.get[Option[String]](20) ~
      SqlParser.get[Option[String]](21) ~
      SqlParser.get[Option[String]](22) ~
      SqlParser.get[Option[String]](23) ~
      SqlParser.get[Option[String]](24) ~
      SqlParser.get[Option[String]](25) map {
      // The chained ~ values nest leftwards, so each bound name takes the column at its position;
      // swapping two names of the same type would still compile.
      case pointCode~pointName~pointNumOuvrage~pointCodeCounters~pointSerialNumCounters~pointLocalisation~
        pointCity~pointCadastre~pointSituation~cultureName~groundType~groundDepth~groundRequest~
        irrigType~irrigMode~irrigatedAreaDb~nbRotation~volumeAskedDb~volumeLowWaterAskedDb~comment~
        pointTypePrel~pointBV~irrigatedArea~volumeAsked~volumeLowWaterAsked =>
        // Arguments are positional and must follow the case class's declaration order.
        EditionPointUsePrevi(pointCode, pointName, pointNumOuvrage, pointCodeCounters, pointSerialNumCounters, pointLocalisation,
          pointCity, pointCadastre, pointSituation, cultureName, groundType, groundDepth, groundRequest,
          irrigType, irrigMode, irrigatedAreaDb, nbRotation, volumeAskedDb, volumeLowWaterAskedDb, comment,
          pointTypePrel, pointBV, irrigatedArea, volumeAsked, volumeLowWaterAsked
        )
    }
  }

}
