// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  def getDateWithHour(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm:ss")

  /** A timestamp literal for PostgreSQL, quotes included. */
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss") + "'"

  /** The last millisecond of the date's day. */
  def setMaxDay(date: DateTime): DateTime = date.withTimeAtStartOfDay().plusDays(1).minusMillis(1)

  /** The day of date at the time of hour, or the day alone without an hour. */
  def getFullDate(date: Option[DateTime], hour: Option[DateTime]): Option[DateTime] =
    date.map(d => hour.map(h => d.withTimeAtStartOfDay().withMillisOfDay(h.getMillisOfDay)).getOrElse(d))
}
