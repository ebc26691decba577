/*
 * Models the data for the printed table of an agricultural water-withdrawal declaration and makes
 * it convertible to and from JSON. The case class holds the declaration's linked installations,
 * users, uses, soil types and a flat set of declarant fields. The secondary constructor builds
 * that shape from raw installation data: it pairs pumps with counting equipment, attaches volumes
 * per installation and copies the declarant fields from the first user. The companion's format
 * serialises the flattened result.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import play.api.libs.json.Format

import java.io.Serializable

/**
 * The declarant fields (nameUser to organizationDepartment) are plain copies, not links, so they
 * must be set alongside link_users. The equipment lists, ground types, year, codification, endDate
 * and the first five user fields have no default, so every caller has to pass them.
 */
case class EditionDeclarationTableau (
                                              /**
                                                * Installations données dans la déclaration
                                                */
                                              link_declarationInstallation: Option[Seq[EditionSamplingPoint]] = None,
                                              /**
                                                * Utilisateurs en tant que préleveur de la déclaration
                                                */
                                              link_users: Option[Seq[EditionUser]] = None,
                                              /**
                                                * Utilisateurs en tant que destinataire de la déclaration
                                                */
                                              link_legalUsers: Option[Seq[EditionLegalUser]] = None,
                                              /**
                                                * Prélèvements prévisionnels associés à la déclaration
                                                */
                                              link_points_uses_previ: Option[Seq[EditionPointUsePrevi]] = None,
                                              /**
                                                * Prélèvements associés à la déclaration
                                                */
                                              link_points_uses_real: Option[Seq[EditionPointUseReal]] = None,
                                              /**
                                                * All points: pumps and counting equipments
                                                */
                                              link_equipmentsInst: Option[Seq[EditionEquipmentInst]],


                                              /**
                                                * Points de prélèvement
                                                */
                                              link_pumpsInst: Option[Seq[EditionEquipmentInst]],

                                              /**
                                                * Types de sols
                                                */
                                              link_groundTypes: Seq[SandreCode],

                                              /**
                                                * Année de l'exercice
                                                */
                                              year: Option[Int],

                                              /**
                                                * Référence de la déclaration
                                                */
                                              codification: Option[String],

                                              /**
                                                * Date de fin du prélèvement
                                                */
                                              endDate: Option[String],

                                              nameUser: Option[String],

                                              addressUser: Option[String],

                                              additionalAddressUser: Option[String],

                                              cityUser: Option[String],

                                              postalCodeUser: Option[String],

                                              organizationName: Option[String] = None,

                                              organizationDepartment: Option[String] = None

                                            ) extends Serializable {

  /**
   * Builds a table from raw declaration parts. It derives two lists, both sorted by
   * (numberEquipment, codeInstallation, numberCountingEquipment): link_equipmentsInst, with one
   * row per counting equipment that has a matching pump, and link_pumpsInst, with one row per
   * installation. Every declarant field comes from the head of link_users, so if there are no
   * users they are all None. volumes and volumesAntifreeze are only used to build rows and are not
   * kept as fields.
   */
  def this(
            link_declarationInstallation: Option[Seq[EditionSamplingPoint]],
            link_users: Option[Seq[EditionUser]],
            link_legalUsers: Option[Seq[EditionLegalUser]],
            link_points_uses_previ: Option[Seq[EditionPointUsePrevi]],
            link_points_uses_real: Option[Seq[EditionPointUseReal]],
            volumes: Option[Seq[EditionEmptyVolume]],
            volumesAntifreeze: Option[Seq[InstallationUsageProvisional]],
            groundTypes: Seq[SandreCode],
            year: Option[Int],
            codification: Option[String],
            endDate: Option[String]
          ) = this(
    link_declarationInstallation,
    link_users,
    link_legalUsers,
    link_points_uses_previ,
    link_points_uses_real,
    Some(link_declarationInstallation.getOrElse(Seq()).flatMap(i => {
      // Takes the first volume whose idInstallation equals this installation's id, or None if no
      // entry matches.
      val volume = volumes.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get)
      // Keeps only requestedYearVolume from the first antifreeze usage for this installation. If
      // there is no such usage, or its volume is empty, this gives None.
      val volumeAntifreeze = volumesAntifreeze.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get) match {
        case Some(v) => v.requestedYearVolume
        case _ => None
      }
      // Builds one row per counting equipment, paired with its pump. An installation with no
      // counting equipment adds no rows, and a counting equipment with no matching pump is dropped
      // by the flatMap over the Option.
      i.link_countingEquipments.getOrElse(Seq()).flatMap(c => {
        // Missing ids fall back to different sentinels, so they never pair by accident.
        // idEquipment Some(7) with idPump Some(7) matches, but idEquipment None (giving -2)
        // against idPump None (giving -1) does not. If several pumps share an id, only the first
        // is used.
        i.link_equipments.getOrElse(Seq()).find(_.idEquipment.getOrElse(-2) == c.idPump.getOrElse(-1)) match {
          // Passes the pump, the counting equipment, the installation's volume and antifreeze
          // volume, and the shared ground types and year to the row.
          case Some(pump) => Some(new EditionEquipmentInst(i, pump, Some(c), volume, groundTypes, year, volumeAntifreeze))
          case _ => None
        }
      })
    }).sortBy(e => (e.numberEquipment, e.codeInstallation, e.numberCountingEquipment))),
    Some(link_declarationInstallation.getOrElse(Seq()).map(i => {
      // Repeats the volume and antifreeze lookups above, so each installation row carries the same
      // values as its equipment rows.
      val volume = volumes.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get)
      val volumeAntifreeze = volumesAntifreeze.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get) match {
        case Some(v) => v.requestedYearVolume
        case _ => None
      }
      // Builds one summary row per installation, including those without counting equipment. It
      // lists the installation's pump numbers joined with ", ", so pumps "P1" and "P2" give "P1,
      // P2". A pump without a number still takes a slot between separators.
      new EditionEquipmentInst(
        i,
        Some(i.link_equipments.getOrElse(Seq()).map(p => p.numberEquipment.getOrElse("")).mkString(", ")),
        volume,
        groundTypes,
        year,
        volumeAntifreeze
      )
    }).sortBy(e => (e.numberEquipment, e.codeInstallation, e.numberCountingEquipment))),
    groundTypes,
    year,
    codification,
    endDate,
    link_users.getOrElse(Seq()).headOption.flatMap(_.nameUser),
    link_users.getOrElse(Seq()).headOption.flatMap(_.addressUser),
    link_users.getOrElse(Seq()).headOption.flatMap(_.additionalAddressUser),
    link_users.getOrElse(Seq()).headOption.flatMap(_.cityUser),
    link_users.getOrElse(Seq()).headOption.flatMap(_.postalCodeUser),
    link_users.getOrElse(Seq()).headOption.flatMap(_.organizationName),
    link_users.getOrElse(Seq()).headOption.flatMap(_.organizationDepartment)
  )

}

object EditionDeclarationTableau {
  /**
   * Derives JSON reading and writing from the primary constructor's fields, so only those fields
   * are serialised; volumes and antifreeze data are not.
   */
  implicit val format: Format[EditionDeclarationTableau] = Jsonx.formatCaseClass[EditionDeclarationTableau]
}
