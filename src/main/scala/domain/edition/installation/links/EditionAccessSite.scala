/*
 * Builds a flat, text-only view of an installation's access site for an edition. The secondary
 * constructor turns an AccessSite and its key possessors into strings: booleans become "OUI" or
 * "NON", coded fields become labels from the Sandre referential, and possessors become contributor
 * names. The companion's JSON format serializes the result by field name.
 */
package domain.edition.installation.links

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil._
import fr.aquasys.daeau.installation.links.accessSite.AccessSite
import fr.aquasys.daeau.installation.links.keyPossessor.KeyPossessor
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json._

/**
 * Every field is an optional string except idStation, which defaults to Some(-1) when no station
 * is given.
 */
case class EditionAccessSite(
    idStation: Option[Long] = Some(-1),
    hasFencing: Option[String] = None,
    fencingType: Option[String] = None,
    fencingHeight: Option[String] = None,
    fencingStatus: Option[String] = None,
    hasGate: Option[String] = None,
    gateType: Option[String] = None,
    gateStatus: Option[String] = None,
    hasRestrictionSigns: Option[String] = None,
    restrictionSignsStatus: Option[String] = None,
    hasKeyBox: Option[String] = None,
    keyBoxType: Option[String] = None,
    keyBoxStatus: Option[String] = None,
    keyBoxOwner: Option[String] = None,
    brandingGate: Option[String] = None,
    modelGate: Option[String] = None,
) {

  /**
   * Both DAOs must be in implicit scope. getSandreLabel receives sandreCodeDao explicitly, and
   * contributorsDao resolves key possessors.
   */
  def this(access: AccessSite, link_keyPossessors: Option[Seq[KeyPossessor]])(
      implicit sandreCodeDao: SandreCodeDao,
      contributorsDao: ContributorsDao
  ) =
    // Arguments are positional and must follow the field order. A missing boolean counts as false
    // and gives "NON". For keyBoxOwner, a possessor without a contributor is looked up with id -1,
    // and unmatched or nameless contributors are dropped. Two named contributors give "name1,
    // name2", and no possessors give Some("") rather than None.
    this(
      Option(access.idStation),
      Some(
        if (access
          .fence
          .getOrElse(false)) "OUI"
        else "NON"
      ),
      getSandreLabel("INSTALLATIONS.TYPECLOTURE",
                     access.fenceType)(sandreCodeDao),
      access.fenceHeight.map(_.toString),
      getSandreLabel("INSTALLATIONS.ETATEQUIPEMENT",
                     access.fenceState)(sandreCodeDao),
      Some(
        if (access
          .portal
          .getOrElse(false)) "OUI"
        else "NON"
      ),
      getSandreLabel("INSTALLATIONS.TYPEPORTAIL",
                     access.portalType)(sandreCodeDao),
      getSandreLabel("INSTALLATIONS.ETATEQUIPEMENT",
                     access.portalState)(sandreCodeDao),
      Some(
        if (access
          .panelAccessRestriction
          .getOrElse(false)) "OUI"
        else "NON"
      ),
      getSandreLabel("INSTALLATIONS.ETATEQUIPEMENT",
                     access.panelState)(sandreCodeDao),
      Some(
        if (access
          .keyBox
          .getOrElse(false)) "OUI"
        else "NON"
      ),
      getSandreLabel("INSTALLATIONS.TYPECLES", access.typekeys)(sandreCodeDao),
      getSandreLabel("INSTALLATIONS.ETATEQUIPEMENT",
                     access.keyBoxState)(sandreCodeDao),
      Some(
        link_keyPossessors
          .getOrElse(Seq.empty)
          .flatMap(
            lkp =>
              contributorsDao
                .getWithId(lkp.contributor.map(_.toInt).getOrElse(-1))
                .flatMap(_.name)
          )
          .mkString(", ")
      ),
      access.closingBrand,
      access.closingModel,
    )
}

object EditionAccessSite {
  /**
   * Reads and writes both come from the case class fields, so renaming a field renames its JSON
   * key.
   */
  implicit val format: Format[EditionAccessSite] = Jsonx.formatCaseClass[EditionAccessSite]
}
