/*
 * Reads an eight-column database row through Anorm into a case class and turns it into an ordered
 * sequence of IAVal cells for export. The implicit parser builds instances from query results, and
 * toIAVal then emits the eight columns in the same order.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.RowParser
import fr.aquasys.daeau.iaeau.model.IAVal
import fr.aquasys.utils.StringUtil

case class Flow_Emissions_Theo(col1:Option[String],
                                 col2:Option[Int],
                                 col3:Option[String],
                                 col4:Option[String],
                                 col5:Option[String],
                                 col6:Option[String],
                                 col7:Option[Double],
                                 col8:Option[Double]) {
  def toIAVal: Seq[IAVal] =
    Seq(new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col1)),
      new IAVal(col2.map(_.toString).getOrElse("")),
      new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col3)),
      new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col4)),
      new IAVal(col5.map(_.toDouble)),
      new IAVal(StringUtil.stringifyEmptyWithoutQuotes(col6)),
      new IAVal(col7),
      new IAVal(col8)
    )
}

object Flow_Emissions_Theo {
  import anorm.SqlParser.get
  import anorm.~

  implicit val parser: RowParser[Flow_Emissions_Theo] = {
    // Columns are read by their 1-based position, not by name, so the query's column order must
    // match this sequence.
    get[Option[String]](1) ~
    get[Option[Int]](2) ~
    get[Option[String]](3) ~
    get[Option[String]](4) ~
    get[Option[String]](5) ~
    get[Option[String]](6) ~
    get[Option[Double]](7) ~
    get[Option[Double]](8) map {
      case col1 ~col2~col3~col4~col5~col6~ col7~col8 =>
        Flow_Emissions_Theo(col1, col2,col3,col4,col5,col6,col7,col8)
    }
  }
}
