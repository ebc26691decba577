/*
 * Turns an AccessCasing record into a flat edition row, with yes/no flags as text and the close
 * type as a label, and gives that row a JSON format.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil
import fr.aquasys.daeau.installation.links.accessCasing.AccessCasing
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

case class EditionAccessCasing(
  idStation: Option[Long] = Some(-1),
  hasLockedAccess: Option[String] = None,
  hasManyAccessKeys: Option[String] = None,
  closeType: Option[String] = None,
  closingBrand: Option[String] = None,
  closingModel: Option[String] = None,
  comment: Option[String] = None
) {
  /**
   * The implicit SandreCodeDao is needed only for the close type label lookup.
   */
  def this(access: AccessCasing)(implicit sandreCodeDao: SandreCodeDao) = {
    this(
      Some(access.idStation),
      access.lockedAccess match {
        case Some(true) => Some("OUI")
        // Both None and Some(false) become "NON", so rows built here never leave this flag empty.
        case _ => Some("NON")
      },
      access.differentsKeysAccess match {
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      },
      EditionInstallationUtil.getSandreLabel("INSTALLATIONS.TYPEVERROUILLAGE", access.closeType),
      access.closingBrand,
      access.closingModel,
      access.description
    )
  }
}

object EditionAccessCasing {
  /**
   * Jsonx is used for the derived JSON format.
   */
  implicit val format: Format[EditionAccessCasing] = Jsonx.formatCaseClass[EditionAccessCasing]
}
