/*
 * Turns one row of the real-usage query into a printable record and carries it as JSON. The
 * companion's parser reads the 30 columns by position into the 30 constructor parameters in the
 * same order, and its Format writes and reads the record by parameter name. The numeric values
 * exist twice: as Double or Int (the Db fields) for arithmetic, and as the already formatted
 * strings in the last five fields. The column list of the query and the parameter order of the
 * case class have to stay in step for the parser to work.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json._

/**
 * A usage of the current year on a point of the exploitation, with the point's counters, their first and last indexes of
 * the year and the volumes they give (from the indexes, totalIndexDb, and from the estimates, totalEstimDb). Like
 * EditionPointUsePrevi, only pointCode is required, and the last five fields are the printed forms of the Db values.
 */
case class EditionPointUseReal(pointCode: String,
                               pointName: Option[String] = None,
                               pointNumOuvrage: Option[String] = None,
                               pointCodeCounters: Option[String] = None,
                               pointSerialNumCounters: Option[String] = None,
                               pointTypeCounters: Option[String] = None,
                               firstIndex: Option[String] = None,
                               lastIndex: Option[String] = None,
                               totalIndexDb: Option[Double] = None,
                               totalEstimDb: Option[Double] = None,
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
                               totalIndex: Option[String] = None,
                               totalEstim: Option[String] = None,
                               irrigatedArea: Option[String] = None,
                               volumeAsked: Option[String] = None,
                               volumeLowWaterAsked: Option[String] = None
                              )

object EditionPointUseReal {
  /**
   * Jsonx.formatCaseClass can derive a Format for all 30 parameters, while Play's Json.format
   * macro is limited to 22. The JSON keys are the parameter names, so renaming a parameter also
   * renames its key.
   */
  implicit val format: Format[EditionPointUseReal] = Jsonx.formatCaseClass[EditionPointUseReal]

  /**
   * Columns are read by 1-based position, in the order of SyntheseEdition.getDeclarationUsagesReal's select list.
   */
  val parser: RowParser[EditionPointUseReal] = {
    // Each get names a column position and a Scala type, and a column whose SQL type cannot
    // convert to that type fails the row. Column 1 is a plain String, so a NULL point code fails
    // the row, and with it the whole result. Every other column is an Option, where NULL becomes
    // None. Columns 9, 10, 21, 23 and 24 must hold numbers readable as Double, and column 22 as
    // Int.
    SqlParser.get[String](1) ~
      SqlParser.get[Option[String]](2) ~
      SqlParser.get[Option[String]](3) ~
      SqlParser.get[Option[String]](4) ~
      SqlParser.get[Option[String]](5) ~
      SqlParser.get[Option[String]](6) ~
      SqlParser.get[Option[String]](7) ~
      SqlParser.get[Option[String]](8) ~
      SqlParser.get[Option[Double]](9) ~
      SqlParser.get[Option[Double]](10) ~
      SqlParser.get[Option[String]](11) ~
      SqlParser.get[Option[String]](12) ~
      SqlParser.get[Option[String]](13) ~
      SqlParser.get[Option[String]](14) ~
      SqlParser.get[Option[String]](15) ~
      SqlParser.get[Option[String]](16) ~
      SqlParser.get[Option[String]](17) ~
      SqlParser.get[Option[String]](18) ~
      SqlParser.get[Option[String]](19) ~
      SqlParser.get[Option[String]](20) ~
      SqlParser.get[Option[Double]](21) ~
      SqlParser.get[Option[Int]](22) ~
      SqlParser.get[Option[Double]](23) ~
      SqlParser.get[Option[Double]](24) ~
      SqlParser.get[Option[String]](25) ~
      SqlParser.get[Option[String]](26) ~
      SqlParser.get[Option[String]](27) ~
      SqlParser.get[Option[String]](28) ~
      SqlParser.get[Option[String]](29) ~
      SqlParser.get[Option[String]](30) map {
      // The pattern pulls the values back out of the ~ chain from left to right, so each name gets
      // the column in the same position. To add a column, add a get, a name here and a constructor
      // argument, all at the same position.
      case pointCode ~ pointName ~ pointNumOuvrage ~ pointCodeCounters ~ pointSerialNumCounters ~ pointTypeCounters ~
        firstIndex ~ lastIndex ~ totalIndexDb ~ totalEstimDb ~ pointLocalisation ~ pointCity ~ pointCadastre ~ pointSituation ~
        cultureName ~ groundType ~ groundDepth ~ groundRequest ~ irrigType ~ irrigMode ~ irrigatedAreaDb ~ nbRotation ~
        volumeAskedDb ~ volumeLowWaterAskedDb ~ comment ~ totalIndex ~ totalEstim ~ irrigatedArea ~ volumeAsked ~ volumeLowWaterAsked =>
        // Arguments are passed by position. Most of them are Option[String], so swapping two of
        // them still compiles and puts a value silently in the wrong field.
        EditionPointUseReal(pointCode, pointName, pointNumOuvrage, pointCodeCounters, pointSerialNumCounters, pointTypeCounters,
          firstIndex, lastIndex, totalIndexDb, totalEstimDb, pointLocalisation, pointCity, pointCadastre, pointSituation,
          cultureName, groundType, groundDepth, groundRequest, irrigType, irrigMode, irrigatedAreaDb, nbRotation,
          volumeAskedDb, volumeLowWaterAskedDb, comment, totalIndex, totalEstim, irrigatedArea, volumeAsked, volumeLowWaterAsked)
    }
  }
}
