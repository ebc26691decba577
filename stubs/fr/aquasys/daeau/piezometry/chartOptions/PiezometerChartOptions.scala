// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.chartOptions

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * The chart options of a data type (dataType, e.g. "-1") of a piezometer (a row of piezometres_options_graphiques): the
 * bounds of its scale, and the period whose measures its statistics are computed on.
 */
case class PiezometerChartOptions(dataType: Option[String], minYear: Option[Double], maxYear: Option[Double],
                                  statsCalculationStartDate: Option[DateTime], statsCalculationEndDate: Option[DateTime])

object PiezometerChartOptions {
  val parser: RowParser[PiezometerChartOptions] = get[Option[String]]("typedonnee") ~ get[Option[Double]]("min") ~
    get[Option[Double]]("max") ~ get[Option[DateTime]]("datedebutcalculstats") ~ get[Option[DateTime]]("datefincalculstats") map {
    case dataType ~ min ~ max ~ start ~ end => PiezometerChartOptions(dataType, min, max, start, end)
  }
}
