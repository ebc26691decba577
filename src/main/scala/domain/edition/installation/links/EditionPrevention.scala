/*
 * Optional station-and-code pair built from a Prevention, with a JSON format derived from its
 * fields.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.links.prevention.Prevention
import play.api.libs.json.Format

case class EditionPrevention(
  idStation: Option[Long],
  code: Option[Long]
) {
  /**
   * Wraps both Prevention values in Some, so this constructor never leaves either field None.
   */
  def this(prev: Prevention) = this(Some(prev.idStation), Some(prev.code))
}

object EditionPrevention {
  implicit val format: Format[EditionPrevention] = Jsonx.formatCaseClass[EditionPrevention]
}
