/*
 * Derives rounded y-axis bounds for a piezometer chart, choosing the rounding by the spread of the
 * values.
 */
package model.bookmark.piezo

import fr.aquasys.utils.MathUtil

import scala.annotation.tailrec

object PiezoChartScaleUtil {

  // Steps up from value by pad until the data maximum is reached
  @tailrec
  def getMaxY(value: Double, pad: Int, maxValueInData: Double): Double =
    if (value < maxValueInData) getMaxY(value + pad, pad, maxValueInData) else value

  def getYAutoScale(values: Seq[Double]): (Double,Double) = {

    if(values.isEmpty) {
      (0,0)
    } else {

      val minY = values.min
      val maxY = values.max
      val diff = maxY - minY

      // Under one unit of spread, bounds go to the tenth: 3.14 to 3.87 gives (3.1, 3.9).
      if(diff < 1) {
        (MathUtil.roundAt2(Math.floor(minY * 10) / 10), MathUtil.roundAt2(Math.ceil(maxY * 10) / 10))
      } else {

        if (diff < 5) {
          (Math.floor(minY), Math.ceil(maxY))
        } else {

          if(diff < 10) {
            // Lower bound snaps to a multiple of 5: minY 17, maxY 24 gives 15, then getMaxY(25,
            // 10, 24) gives 25.
            val tmpMin = Math.floor(minY / 10) * 10 + (if(minY%10 > 5) 5 else 0)
            (tmpMin, getMaxY(tmpMin + 10, 10, maxY))
          } else {
            val tmpMin = Math.floor(minY / 10) * 10
            // The step is the first pad above diff: minY 123, maxY 178, diff 55 gives pad 80 and
            // bounds (120, 200).
            val pad = Seq(10, 20, 40, 50, 80, 100, 120, 150, 200, 250, 400, 500, 800, 1000, 1200, 1400, 1500, 2000, 2500, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000, 10000000).find(diff < _).get

            (tmpMin, getMaxY(tmpMin + pad, pad, maxY))
          }
        }
      }
    }
  }
}
