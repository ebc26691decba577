/*
 * Reads one twelve-column SQL row by position into a case class and turns it into a sequence of
 * IAVal values for export. The companion parser fills the fields from columns 1 to 12. toIAVal
 * then emits them in the same order. Most fields go through
 * StringUtil.stringifyEmptyWithoutQuotes, while col9 and col11 are emitted as numbers.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.daeau.iaeau.model.IAVal
import fr.aquasys.utils.StringUtil

/**
 * Every field is an Option, so a SQL NULL becomes None instead of failing the parse; only col11 is
 * typed as Double when read.
 */
case class Flow_Emissions_Conv_Etablis (col1: Option[String], col2: Option[String],
                                        col3: Option[String], col4: Option[String],
                                        col5: Option[String], col6: Option[String],
                                        col7: Option[String], col8: Option[String],
                                        col9: Option[String], col10: Option[String],
                                        col11: Option[Double], col12: Option[String]) {

  def toIAVal: Seq[IAVal] = Seq(new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col1)),
    new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col2)), new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col3)),
    new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col4)), new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col5)),
    new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col6)), new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col7)),
    new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col8)), new IAVal(col9.map(_.toDouble)),
    new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col10)), new IAVal(col11),
    new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col12)))
}

object Flow_Emissions_Conv_Etablis {
  // Columns are read by position (1 to 12)
  implicit val parser: RowParser[Flow_Emissions_Conv_Etablis] = get[Option[String]](1) ~ get[Option[String]](2) ~
    get[Option[String]](3) ~ get[Option[String]](4) ~ get[Option[String]](5) ~ get[Option[String]](6) ~
    get[Option[String]](7) ~ get[Option[String]](8) ~ get[Option[String]](9) ~ get[Option[String]](10) ~
    get[Option[Double]](11) ~ get[Option[String]](12) map {
    // The ~ chain nests left to right, so each binding lines up with the constructor argument of
    // the same position.
    case col1 ~ col2 ~ col3 ~ col4 ~ col5 ~ col6 ~ col7 ~ col8 ~ col9 ~ col10 ~ col11 ~ col12 =>
      Flow_Emissions_Conv_Etablis(col1, col2, col3, col4, col5, col6, col7, col8, col9, col10, col11, col12)
  }
}
