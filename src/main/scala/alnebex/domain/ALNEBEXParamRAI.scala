/*
 * Holds the settings of one ALNEBEX export request and lets Play JSON read and write them through
 * a derived format.
 */
package alnebex.domain

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only requestName, receiver, transmitter and listStation are required; the other fields are
 * optional, and schemeAgencyID defaults to Some(0) when the class is built in Scala.
 */
case class ALNEBEXParamRAI (
  requestName : String,
  exportPath : Option[String],
  producer : Option[Double],
  labo : Option[Double],
  campaign : Option[Double],
  receiver : Double,
  transmitter : Double,
  startDate : Option[DateTime],
  endDate : Option[DateTime],
  listStation : Seq[QualitometerALNEBEX],
  selectedParameters : Option[Seq[ParameterALNEBEX]],
  group : Option[String],
  select : Option[String],
  schemeAgencyID : Option[Int] = Some(0))

object ALNEBEXParamRAI {
  /**
   * Jsonx derives this format, using the imported DateTime formats for startDate and endDate.
   */
  implicit val format: Format[ALNEBEXParamRAI] = Jsonx.formatCaseClass[ALNEBEXParamRAI]
}
