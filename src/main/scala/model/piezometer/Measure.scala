/*
 * Pairs a creation timestamp with a measured value that may be absent.
 */
package model.piezometer

import org.joda.time.DateTime

case class Measure(
  creationDate: DateTime,
  measure: Option[Double]
)
