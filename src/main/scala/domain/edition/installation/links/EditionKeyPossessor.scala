/*
 * Optional station and contributor ids for a key possessor link, built from a KeyPossessor or read
 * and written as JSON.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.links.keyPossessor.KeyPossessor
import play.api.libs.json.Format

case class EditionKeyPossessor(idStation: Option[Long], contributor: Option[Long]) {
  /**
   * Wraps idStation in Some, so instances built this way always carry a station id.
   */
  def this(kp: KeyPossessor) = this(Some(kp.idStation), kp.contributor)
}

object EditionKeyPossessor {
  /**
   * Play JSON Format generated by Jsonx for this case class.
   */
  implicit val format: Format[EditionKeyPossessor] = Jsonx.formatCaseClass[EditionKeyPossessor]
}
