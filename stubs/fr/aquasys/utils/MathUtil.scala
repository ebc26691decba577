// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

object MathUtil {
  /** The value rounded half up at that many decimals. */
  def roundAt(decimals: Int, value: Double): Double =
    BigDecimal(value).setScale(decimals, BigDecimal.RoundingMode.HALF_UP).toDouble

  def roundAt2(value: Double): Double = roundAt(2, value)
}
