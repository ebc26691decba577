package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil._
import fr.aquasys.daeau.installation.links.accessType.AccessType
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format

/**
  * Access type of an installation
  *
  * @param idStation station id
  * @param typeAccess type of access
  * @param nature nature of access
  * @param amount amount
  */
case class EditionAccessType(idStation: Option[Long], typeAccess: Option[String], nature: Option[String],
                             amount: Option[String]) {
  /**
   * Builds the edition view from a stored access. Type and nature codes become Sandre labels, so a
   * SandreCodeDao must be in implicit scope. The station id is always set, and the amount is
   * carried as text.
   */
  def this(access: AccessType)(implicit sandreCodeDao: SandreCodeDao) {
    this(
      Some(access.idStation),
      getSandreLabel("INSTALLATIONS.TYPEPROTECTION", access.typeAccess),
      getSandreLabel("INSTALLATIONS.NATUREACCES", access.nature),
      access.amount.map(_.toString)
    )
  }
}

object EditionAccessType {
  implicit val format: Format[EditionAccessType] = Jsonx.formatCaseClass[EditionAccessType]
}
