/*
 * Flattens an ElecCom installation link into a record of display strings for an edition, with a
 * JSON format for it. The secondary constructor turns each boolean flag into "OUI" or "NON". It
 * passes each coded field, with its category, to EditionInstallationUtil.getSandreLabel through
 * the implicit SandreCodeDao. It folds the two mode flags into a single label. An empty
 * constructor yields the same defaults for a missing link.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil
import fr.aquasys.daeau.installation.links.elecCom.ElecCom
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

case class EditionElecComs(
    idStation: Option[Long],
    hasRemoteManagement: Option[String],
    remoteDescription: Option[String],
    hasSupervision: Option[String],
    supervisionDescription: Option[String],
    communicationMode: Option[String],
    transformer: Option[String],
    emergencyDevices: Option[String],
    emergencyMode: Option[String],
    hasInversor: Option[String],
    hasGeneratorLocation: Option[String],
    cableLength: Option[String],
    hasStarters: Option[String],
    hasVariators: Option[String]
) {
  /**
   * Arguments are positional, so their order must follow the field list. hasInversor receives
   * prerequisiteInstallation and hasGeneratorLocation receives availableSpace.
   */
  def this(elecCom: ElecCom)(implicit sandreCodeDao: SandreCodeDao) =
    this(
      Some(elecCom.idStation),
      elecCom.remoteManagement match {
        // None and Some(false) both give "NON", so a missing flag reads as a negative answer.
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      },
      elecCom.remoteDescription,
      elecCom.supervision match {
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      },
      elecCom.supervisionDescription,
      EditionInstallationUtil
        .getSandreLabel("INSTALLATIONS.MODETELECOM", elecCom.communicationMode),
      EditionInstallationUtil
        .getSandreLabel("INSTALLATIONS.TRANSFORMATEUR", elecCom.transformer),
      EditionInstallationUtil
        .getSandreLabel("INSTALLATIONS.SECOURS", elecCom.rescueDevice),
      // the degraded mode is only looked at when the normal mode is explicitly off
      elecCom.normalMode match {
        // Traced: normalMode Some(false) with degradedMode Some(true) gives "DEGRADE". normalMode
        // None gives "" even when degradedMode is true.
        case Some(true) => Some("NORMAL")
        case Some(false) =>
          elecCom.degradedMode match {
            case Some(true) => Some("DEGRADE")
            case _ => Some("")
          }
        case _ => Some("")
      },
      elecCom.prerequisiteInstallation match {
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      },
      elecCom.availableSpace match {
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      },
      elecCom.cableWitdh map { c => c.toString },
      elecCom.starter match {
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      },
      elecCom.dimmer match {
        case Some(true) => Some("OUI")
        case _ => Some("NON")
      }
    )

  /**
   * Boolean-derived fields default to "NON" and the rest to None. emergencyMode is None here
   * rather than the Some("") the other constructor produces.
   */
  def this()(implicit sandreCodeDao: SandreCodeDao) =
    this(None, Some("NON"), None, Some("NON"), None, None, None, None,
      Some("NON"), Some("NON"), Some("NON"), None, Some("NON"), Some("NON"))
}

object EditionElecComs {
  /**
   * Reads and writes all fourteen fields by name.
   */
  implicit val format: Format[EditionElecComs] = Jsonx.formatCaseClass[EditionElecComs]
}
