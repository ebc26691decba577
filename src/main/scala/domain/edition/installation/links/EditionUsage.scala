/*
 * Holds a station usage as JSON-ready fields, with dates turned into day/month/year strings, plus
 * its JSON format.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.station.links.usages.Usage
import play.api.libs.json.Format

case class EditionUsage (
  idStation: Option[Long],
  startDate: Option[String],
  endDate: Option[String],
  usageCode: Option[Int],
  descriptive: Option[String]
) {
  /**
   * Copies a Usage; a missing start or end date stays None rather than becoming an empty string.
   */
  def this(usage: Usage) = this(
    Some(usage.idStation),
    usage.startDate.map(_.toString("dd/MM/YYYY")),
    usage.endDate.map(_.toString("dd/MM/YYYY")),
    usage.usageCode,
    usage.descriptive
  )
}

object EditionUsage {
  /**
   * Derives both reading and writing of all five fields from the case class.
   */
  implicit val format: Format[EditionUsage] = Jsonx.formatCaseClass[EditionUsage]
}
