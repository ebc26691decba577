/*
 * Reads a 17-column SQL row by position into Flow_Etablissements and turns it into a row of IAVal
 * cells in the same column order. The companion's implicit anorm parser builds each instance from
 * columns 1 to 17, and toIAVal then emits one IAVal per field. The parser, the constructor and the
 * output sequence must keep the same order and length.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.daeau.iaeau.model.IAVal
import fr.aquasys.utils.StringUtil

case class Flow_Etablissements (
  col1  : Option[String],
  col2  : Option[String],
  col3  : Option[String],
  col4  : Option[String],
  col5  : Option[String],
  col6  : Option[String],
  col7  : Option[String],
  col8  : Option[Boolean],
  col9  : Option[String],
  col10 : Option[Boolean],
  col11 : Option[Double],
  col12 : Option[Double],
  col13 : Option[String],
  col14 : Option[String],
  col15 : Option[Int],
  col16 : Option[String],
  col17 : Option[String]
) {
  /**
   * Booleans become TRUE or FALSE, and None becomes an empty string. col9 takes its raw value or
   * an empty string instead of going through StringUtil, while col11, col12 and col15 are passed
   * on as options.
   */
  def toIAVal : Seq[IAVal] =
    Seq(
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col1)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col2)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col3)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col4)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col5)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col6)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col7)),
      IAVal(col8.map(bool => if(bool) "TRUE" else "FALSE").getOrElse("")),
      IAVal(col9.getOrElse("")),
      IAVal(col10.map(bool => if(bool) "TRUE" else "FALSE").getOrElse("")),
      IAVal(col11),
      IAVal(col12),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col13)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col14)),
      IAVal(col15.map(int => int)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col16)),
      IAVal(StringUtil.stringifyEmptyWithoutQuotes(col17))
    )
}

object Flow_Etablissements {
  /**
   * anorm's get with an Int reads by column position, so each index must match the SQL select
   * list.
   */
  implicit val parser = {
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[Boolean]](8) ~
      get[Option[String]](9) ~
      get[Option[Boolean]](10) ~
      get[Option[Double]](11) ~
      get[Option[Double]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[Int]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) map {
      // The pattern unpacks the nested ~ pairs from left to right, so col1 is column 1 and col17
      // is column 17.
      case col1 ~ col2 ~ col3 ~ col4 ~ col5 ~ col6 ~ col7 ~ col8 ~ col9 ~ col10 ~ col11 ~ col12 ~ col13 ~
          col14 ~ col15 ~ col16 ~ col17 =>
        Flow_Etablissements(col1, col2, col3, col4, col5, col6, col7, col8, col9, col10, col11, col12, col13,
          col14, col15, col16, col17)
    }
  }
}
