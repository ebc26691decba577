// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import org.joda.time.{DateTime, LocalDate}
import org.joda.time.format.ISODateTimeFormat
import play.api.libs.json._

/** JSON dates: written as epoch milliseconds, read from milliseconds or an ISO 8601 string. */
object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format[DateTime](
    Reads {
      case JsNumber(n) => JsSuccess(new DateTime(n.toLong))
      case JsString(s) => JsResult.fromTry(scala.util.Try(ISODateTimeFormat.dateTimeParser().parseDateTime(s)), _ => JsError("error.expected.date"))
      case _ => JsError("error.expected.date")
    },
    Writes(d => JsNumber(d.getMillis)))

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format.optionWithNull(datetimeFormat)

  implicit val localdateFormat: Format[LocalDate] = Format[LocalDate](
    datetimeFormat.map(_.toLocalDate),
    Writes(d => JsString(d.toString)))
}
