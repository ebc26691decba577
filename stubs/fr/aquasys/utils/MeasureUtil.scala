// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import org.joda.time.{DateTime, LocalDate}

/**
 * The computations that Piezometry/Hydrometry/PluviometryUtils share on the dated values of a chronicle.
 * Groups (the "group" or "mode" of the callers):
 *  - none, "ALL": the values as they are;
 *  - "MAX", "MIN", "AVERAGE", "SUM": one value per day, dated at its start;
 *  - "MONTH_AVERAGE": the average of each month, dated on its first day;
 *  - "ENVELOPPE_MIN", "ENVELOPPE_MAX", "ENVELOPPE_AVERAGE": for each day of the year, the least, greatest or average of
 *    the daily values of that day over all the years given, laid out on each day of the period [start, end];
 *  - "PERIOD_<n>_H" / "PERIOD_<n>_S": for each day of the year, the value of the wet (H) or dry (S) year that comes back
 *    once in n years: the quantile 1 - 1/n (or 1/n) of that day's daily values over the years, laid out in the same way.
 * The period of a statistic (envelopes and return periods) is the current year when start and end are not given.
 */
object MeasureUtil {
  val statusLabels: Map[Int, String] = Map(1 -> "Donnée brute", 2 -> "Donnée corrigée", 3 -> "Donnée pré-validée", 4 -> "Donnée validée")
  val qualificationLabels: Map[Int, String] = Map(1 -> "Correcte", 2 -> "Incertaine", 3 -> "Incorrecte", 4 -> "Non qualifiée")

  private val Period = "PERIOD_(\\d+)_([HS])".r

  /** The bounds of a search: the given date, or no bound. */
  def from(date: Option[DateTime]): java.util.Date = date.getOrElse(new DateTime(0L)).toDate

  def to(date: Option[DateTime]): java.util.Date = date.getOrElse(new DateTime(9999, 12, 31, 23, 59)).toDate

  /** A measure whose status is a controlled one (2, 3 or 4). */
  def isValid(status: Option[Int]): Boolean = status.exists(Seq(2, 3, 4).contains)

  /** Whether the group gives one value per day of a statistic's period, rather than per date of the values. */
  def isStatistic(group: Option[String]): Boolean = group.exists(g => g.startsWith("ENVELOPPE_") || g.startsWith("PERIOD_"))

  def group(values: Seq[(DateTime, Double)], group: Option[String], start: Option[DateTime] = None,
            end: Option[DateTime] = None): Seq[(DateTime, Double)] = group.map(_.toUpperCase) match {
    case None | Some("ALL") => values.sortBy(_._1.getMillis)
    case Some("MAX") => byDay(values, _.max)
    case Some("MIN") => byDay(values, _.min)
    case Some("AVERAGE") => byDay(values, average)
    case Some("SUM") => byDay(values, _.sum)
    case Some("MONTH_AVERAGE") => values.groupBy(v => v._1.withDayOfMonth(1).withTimeAtStartOfDay()).view.mapValues(vs => average(vs.map(_._2)))
      .toSeq.sortBy(_._1.getMillis)
    case Some("ENVELOPPE_MIN") => statistic(values, _.min, start, end)
    case Some("ENVELOPPE_MAX") => statistic(values, _.max, start, end)
    case Some("ENVELOPPE_AVERAGE") => statistic(values, average, start, end)
    case Some(Period(years, "H")) => statistic(values, quantile(_, 1 - 1d / years.toInt), start, end)
    case Some(Period(years, "S")) => statistic(values, quantile(_, 1d / years.toInt), start, end)
    case Some(other) => throw new Exception("Unknown group of measures : " + other)
  }

  def average(values: Seq[Double]): Double = values.sum / values.size

  /** The quantile q (0 to 1) of the values, interpolated between the two nearest ones. */
  def quantile(values: Seq[Double], q: Double): Double = {
    val sorted = values.sorted
    val position = q * (sorted.size - 1)
    val lower = math.floor(position).toInt
    val upper = math.ceil(position).toInt
    sorted(lower) + (sorted(upper) - sorted(lower)) * (position - lower)
  }

  private def byDay(values: Seq[(DateTime, Double)], f: Seq[Double] => Double): Seq[(DateTime, Double)] =
    values.groupBy(_._1.withTimeAtStartOfDay()).view.mapValues(vs => f(vs.map(_._2))).toSeq.sortBy(_._1.getMillis)

  private def statistic(values: Seq[(DateTime, Double)], f: Seq[Double] => Double, start: Option[DateTime],
                        end: Option[DateTime]): Seq[(DateTime, Double)] = {
    // the daily maximum of each day, then the statistic of each day of the year over the years
    val byDayOfYear = byDay(values, _.max).groupBy(d => (d._1.getMonthOfYear, d._1.getDayOfMonth))
      .view.mapValues(days => f(days.map(_._2))).toMap
    val first = start.getOrElse(new DateTime().withDayOfYear(1)).toLocalDate
    val last = end.getOrElse(new DateTime().plusYears(1).withDayOfYear(1).minusDays(1)).toLocalDate
    Iterator.iterate(first)(_.plusDays(1)).takeWhile(!_.isAfter(last))
      .flatMap((day: LocalDate) => byDayOfYear.get((day.getMonthOfYear, day.getDayOfMonth)).map(day.toDateTimeAtStartOfDay -> _))
      .toSeq
  }
}
