/*
 * Flattens a station–contributor link into optional ids and a formatted start date for edition
 * output, with a JSON format.
 */
package domain.edition.installation.links

import fr.aquasys.daeau.station.links.contributor.StationContributorLink
import play.api.libs.json.Format
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class EditionContributor(idStation: Option[Long], idContributor: Option[Long], startDate: Option[String]) {
  /**
   * Wraps the station id in Some, copies the contributor id, and renders any start date
   * day/month/year; a missing date stays None.
   */
  def this(contrib: StationContributorLink) = this(Some(contrib.idStation), contrib.idContributor,
    contrib.startDate.map(_.toString("dd/MM/YYYY")))
}

object EditionContributor {
  /**
   * Reads and writes JSON using the field names.
   */
  implicit val format: Format[EditionContributor] = Jsonx.formatCaseClass[EditionContributor]
}
