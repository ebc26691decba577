/*
 * Holds one ALNEBEX request's dates, parameter codes, stations and optional codifications, with a
 * Play JSON format for reading and writing it.
 */
package alnebex.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.campaign.domain.StationCodification
import org.joda.time.DateTime
import play.api.libs.json.Format

case class ALNEBEXParam(
  idC: Int,
  requestName: String,
  sender: Int,
  receiver: Int,
  startDate: DateTime,
  endDate: DateTime,
  parameters: Seq[String],
  stations: Seq[Double],
  codifications: Option[Seq[StationCodification]]
)

object ALNEBEXParam {
  import fr.aquasys.utils.DateTimeFormatUtil._
  /**
   * Jsonx derives the format from the field names, so renaming a field changes its JSON key.
   */
  implicit val format: Format[ALNEBEXParam]= Jsonx.formatCaseClass[ALNEBEXParam]
}
