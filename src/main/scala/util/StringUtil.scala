package util

import java.math.RoundingMode
import java.text.{DecimalFormat, DecimalFormatSymbols, Normalizer}

object StringUtil {

  private val months = Seq("janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre",
    "octobre", "novembre", "décembre")

  /**
   * The number with a space between thousands, rounded to the unit, or with up to two decimals after a comma:
   * 12500.5 gives "12 501", or "12 500,5" with decimals.
   */
  def formatThousandNullableDouble(value: Option[Double], decimals: Boolean = false): Option[String] = {
    val symbols = new DecimalFormatSymbols()
    symbols.setGroupingSeparator(' ')
    symbols.setDecimalSeparator(',')
    value.map { v =>
      val format = new DecimalFormat(if (decimals) "#,##0.##" else "#,##0", symbols)
      format.setRoundingMode(RoundingMode.HALF_UP)
      format.format(v)
    }
  }

  def getBooleanYN(value: Option[Boolean]): Option[String] = value.map(v => if (v) "Oui" else "Non")

  /** The French name of the month, 1 to 12. */
  def getMonth(month: Int): String = months(month - 1)

  /** A CSV cell: a value holding a ";" or a double quote goes between double quotes, its own doubled. */
  def csvCell(value: String): String =
    if (value.contains(";") || value.contains("\"")) "\"" + value.replace("\"", "\"\"") + "\"" else value

  /** The text without its accents: "SÈCHE" gives "SECHE". */
  def normalizeString(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
}
