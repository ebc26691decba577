/*
 * Builds the printable form of one sampling point from the installation, its sample record and
 * values looked up for it. The sub-lists (owners, works, tanks, usages, pumps, counters) are
 * passed in ready-made and are stored unchanged. Only the first auxiliary constructor does any
 * work. It turns the installation's town code into a city name through CityDao. It turns the
 * sample's type, nature and drought sector into Sandre labels, which takes up to three
 * SandreCodeDao lookups per point. It derives the OASIS code from the sample type and writes the
 * BD Carthage code as a string. The other two constructors take the exploitation and installation
 * ids from an exploitation link or from a declaration link and delegate to the first. The
 * exploitation form passes None for the requested usages. idDeclaration always comes from the
 * declaration.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint._
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.DeclarationInstallationWithLinks
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.ExploitationSamplingPoint
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil

/**
 * A sampling point of a declaration edition: the installation, where it is, the resource it samples, how many
 * exploitations share it, and its owners, works, tanks, usages (link_uses: real, or blank rows to fill;
 * link_usesRequested: requested for the next season), pumps and counters.
 *
 * @param OASISsampleTypeName "SOUT" for groundwater (sample type 1), "SURF" for surface water (2)
 * @param nbShared number of exploitations that have the point in the year, this one included
 * @param sharedLabel codifications of the other exploitations that have it
 */
case class EditionSamplingPoint(idDeclaration: Option[Long] = None,
                                idExploitation: Option[Long] = None,
                                idInstallation: Option[Long] = None,
                                codeInstallation: Option[String] = None,
                                nameInstallation: Option[String] = None,
                                localityInstallation: Option[String] = None,
                                inseeCityInstallation: Option[String] = None,
                                cityInstallation: Option[String] = None,
                                cadastreInstallation: Option[String] = None,
                                xcoordinateInstallation: Option[Double] = None,
                                ycoordinateInstallation: Option[Double] = None,
                                projectionInstallation: Option[Double] = None,
                                commentInstallation: Option[String] = None,
                                sampleTypeNameInstallation: Option[String] = None,
                                sampleNatureNameInstallation: Option[String] = None,
                                OASISsampleTypeName: Option[String] = None,
                                ariditySector: Option[String] = None,
                                watershedInstallation: Option[String] = None,
                                aquiferInstallation: Option[String] = None,
                                carthageReferenceInstallation: Option[String] = None,
                                carthageSandreNameInstallation: Option[String] = None,
                                managementUnitInstallation: Option[String] = None,
                                subManagementUnitInstallation: Option[String] = None,
                                lisaInstallation: Option[String] = None,
                                lisaSandreCodeInstallation: Option[String] = None,
                                codificationAE: Option[String] = None,
                                nbShared: Option[Int] = None,
                                sharedLabel: Option[String] = None,
                                link_owners: Option[Seq[EditionOwner]] = None,
                                link_samplingWorks: Option[Seq[EditionSamplingWork]] = None,
                                link_waterStorages: Option[Seq[EditionWaterStorage]] = None,
                                link_uses: Option[Seq[EditionUse]] = None,
                                link_equipments: Option[Seq[EditionEquipment]] = None,
                                link_countingEquipments: Option[Seq[EditionCountingEquipment]] = None,
                                link_usesRequested: Option[Seq[EditionUse]] = None) {

  /**
   * A point of the exploitation (idExploitation, idInstallation) with what was looked up for it. The sample gives the
   * sampled resource; its labels come from the PREL_AGRI Sandre lists, as in the equipment rows.
   */
  def this(idExploitation: Option[Long], idInstallation: Option[Long], installation: InstallationWithLinks,
           sample: Option[InstallationSample], declaration: DeclarationWithLinks, cadastre: Option[String],
           watershed: Option[String], aquifer: Option[String], carthageName: Option[String],
           managementUnit: Option[String], subManagementUnit: Option[String], lisa: Option[String],
           lisaSandreCode: Option[String], codificationAE: Option[String], nbShared: Option[Int], sharedLabel: Option[String],
           owners: Option[Seq[EditionOwner]], samplingWorks: Option[Seq[EditionSamplingWork]],
           waterStorages: Option[Seq[EditionWaterStorage]], uses: Option[Seq[EditionUse]],
           equipments: Option[Seq[EditionEquipment]], countingEquipments: Option[Seq[EditionCountingEquipment]],
           usesRequested: Option[Seq[EditionUse]])
          (implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(
    Some(declaration.idDeclaration), idExploitation, idInstallation, installation.code, installation.name, installation.location,
    installation.townCode, installation.townCode.flatMap(cityDao.get).flatMap(_.name), cadastre,
    installation.x, installation.y, installation.projection, installation.comments,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // The sample type decides which Sandre list names the nature. For type 1 (groundwater), a
      // nature of 3 is looked up as code 3 in PREL_AGRI.NATURE_PRELEVEMENT_ESO. A missing nature
      // is looked up as -1, so the field is still Some of whatever label getSandreLabel gives for
      // that result. The same type also sets OASISsampleTypeName to "SOUT".
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", s.sampleNature.getOrElse(-1))))
      // Type 2 (surface water) takes the nature label from the ESU list and gives the OASIS code
      // "SURF".
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", s.sampleNature.getOrElse(-1))))
      // With no sample type, the nature label stays None even when sampleNature is set. This case
      // has to come before the wildcard, which would otherwise also match None and run a lookup.
      case None => None
      // Any other type, such as 3, takes the nature label from the general
      // PREL_AGRI.NATURE_PRELEVEMENT list. Its OASISsampleTypeName is None, because only types 1
      // and 2 map to a code.
      case _ => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }),
    sample.flatMap(_.sampleType).flatMap(t => if (t == 1) Some("SOUT") else if (t == 2) Some("SURF") else None),
    sample.flatMap(_.droughtSector).map(sector => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sector))),
    watershed, aquifer, sample.flatMap(_.bdCarthageCode).map(_.toString), carthageName, managementUnit, subManagementUnit,
    lisa, lisaSandreCode, codificationAE, nbShared, sharedLabel,
    owners, samplingWorks, waterStorages, uses, equipments, countingEquipments, usesRequested
  )

  /**
   * A point of the exploitation for the empty declaration form: no requested usages.
   */
  def this(samplingPoint: ExploitationSamplingPoint, installation: InstallationWithLinks, sample: Option[InstallationSample],
           declaration: DeclarationWithLinks, cadastre: Option[String], watershed: Option[String], aquifer: Option[String],
           carthageName: Option[String], managementUnit: Option[String], subManagementUnit: Option[String],
           lisa: Option[String], lisaSandreCode: Option[String], codificationAE: Option[String], nbShared: Option[Int],
           sharedLabel: Option[String], owners: Option[Seq[EditionOwner]], samplingWorks: Option[Seq[EditionSamplingWork]],
           waterStorages: Option[Seq[EditionWaterStorage]], uses: Option[Seq[EditionUse]],
           equipments: Option[Seq[EditionEquipment]], countingEquipments: Option[Seq[EditionCountingEquipment]])
          (implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(
    Some(samplingPoint.idExploitation), samplingPoint.idInstallation, installation, sample, declaration, cadastre, watershed,
    aquifer, carthageName, managementUnit, subManagementUnit, lisa, lisaSandreCode, codificationAE, nbShared, sharedLabel,
    owners, samplingWorks, waterStorages, uses, equipments, countingEquipments, None
  )

  /**
   * A point of the declaration, with its real usages (uses) and its requested usages (usesRequested).
   */
  def this(declarationInstallation: DeclarationInstallationWithLinks, installation: InstallationWithLinks,
           sample: Option[InstallationSample], declaration: DeclarationWithLinks, cadastre: Option[String],
           watershed: Option[String], aquifer: Option[String], carthageName: Option[String],
           managementUnit: Option[String], subManagementUnit: Option[String], lisa: Option[String],
           lisaSandreCode: Option[String], codificationAE: Option[String], nbShared: Option[Int], sharedLabel: Option[String],
           owners: Option[Seq[EditionOwner]], samplingWorks: Option[Seq[EditionSamplingWork]],
           waterStorages: Option[Seq[EditionWaterStorage]], uses: Option[Seq[EditionUse]],
           equipments: Option[Seq[EditionEquipment]], countingEquipments: Option[Seq[EditionCountingEquipment]],
           usesRequested: Option[Seq[EditionUse]])
          (implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) = this(
    Some(declarationInstallation.idExploitation), Some(declarationInstallation.idInstallation), installation, sample,
    declaration, cadastre, watershed, aquifer, carthageName, managementUnit, subManagementUnit, lisa, lisaSandreCode,
    codificationAE, nbShared, sharedLabel, owners, samplingWorks, waterStorages, uses, equipments, countingEquipments,
    usesRequested
  )
}

/**
 * The companion holds only the JSON format.
 */
object EditionSamplingPoint {
  /**
   * Deriving the Format for the 35 parameters needs implicit Formats for EditionOwner,
   * EditionSamplingWork, EditionWaterStorage, EditionUse, EditionEquipment and
   * EditionCountingEquipment in implicit scope. Without them the derivation does not compile.
   */
  implicit val format: Format[EditionSamplingPoint] = Jsonx.formatCaseClass[EditionSamplingPoint]
}
