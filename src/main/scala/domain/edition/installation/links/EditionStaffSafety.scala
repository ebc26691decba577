/*
 * Converts a StaffSafety link into an edition row of display strings, with a JSON format.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil.getSandreLabel
import fr.aquasys.daeau.installation.links.staffSafety.StaffSafety
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

case class EditionStaffSafety (idStation: Option[Long] = Some(-1), protection: Option[String] = None,
                                  isIntegrated: Option[String] = None, comment: Option[String] = None) {

  /**
   * The protection label is looked up from the code in the Sandre list; isIntegrated becomes "OUI"
   * only for Some(true), so Some(false) and None both give "NON".
   */
  def this(ss: StaffSafety)(implicit sandreCodeDao: SandreCodeDao) = {
    this(Some(ss.idStation),
      getSandreLabel("INSTALLATIONS.PROTECTIONPERSONNEL", ss.code),
      ss.isIntegrated match {case Some(true) => Some("OUI") case _ => Some("NON")},
      ss.comment)
  }
}

object EditionStaffSafety {
  implicit val format: Format[EditionStaffSafety] = Jsonx.formatCaseClass[EditionStaffSafety]
}
