/*
 * Builds one flat, display-ready row describing a piece of equipment (various materiel, pump or
 * updated pump) at a sampling installation, with almost every value already turned into a label or
 * formatted string for an edition. Each auxiliary constructor starts from a different mix of
 * domain objects and resolves codes to labels through the implicit SandreCodeDao,
 * VariousMaterielTypeDao and CityDao, so every construction performs several lookups. The
 * constructors that take chronicles and a year also need an implicit Connection in scope, compute
 * volume and index totals through EditionUtil, and split the chronicles into index and volume
 * entries. The constructor taking an EditionEquipment and an EditionCountingEquipment runs last:
 * it merges an already built row with counter details and the pump count. The companion supplies
 * the JSON Format for the whole row.
 */
package domain.edition.agri.declaration.samplingPoint

import java.sql.Connection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.countingEquipment.EditionCountIndex
import domain.edition.agri.declaration.samplingPoint.equipment.EditionCountVolume
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedPump.UpdatedPump
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.daeau.materiel.domain.model.pump.Pump
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.{EditionUtil, StringUtil}

/**
  * Equipment List Edition entity
  * @param idEquipment equipment id
  * @param numberEquipment unique number identifying the equipment
  * @param nameEquipment nale of the equipment
  * @param typeEquipment equipment type label
  * @param natureEquipment nature label of the equipment
  * @param categoryEquipment equipement's category label
  * @param maxFlow max flow
  * @param usingFlow operating flow
  * @param isRented does the equipment is rented
  * @param isShared does the equipment is shared
  * @param nbShared number of time the equipment is shared
  * @param assignementRate rate of assignment allocated to the point
  * @param totalVolume volume reading of the current year
  * @param totalVolumeDb db volume of the current year
  * @param totalVolumeEstimatedDb db volume estimated to the current year
  * @param totalIndex index reading or number of hours done by the equipment at the current year
  * @param comment comment about the equipement
  * @param watershedInstallation label of the watershed
  * @param localityInstallation name of the locality
  * @param cityInstallation city name of equipment
  * @param cadastreInstallation id of cadastre
  * @param sampleTypeNameInstallation label of the sample type
  * @param sampleNatureNameInstallation label of nature of the samplink point
  * @param codeInstallation installation code
  * @param nameInstallation name of the installation
  * @param ariditySector arydity sector
  * @param nbPumps number of pumpson the equipment
  * @param readingCoeffCountingEquipment coefficient to use if the equipement doesn't read directly the volume
  * @param installationYearCountingEquipment year of installation of the equipement
  * @param numberCountingEquipment code of the equipment
  * @param serialNumberCountingEquipment serial number of the equipment
  * @param nameCountingEquipment name of the equipment
  * @param link_count_index chronicles link if the counting equipement provide an index or number of hours of service
  * @param link_count_volume chronicles link if the counting equipement provide a volume reading
  */
case class EditionEquipment(idEquipment: Option[Int] = None,
                            numberEquipment: Option[String] = None,
                            nameEquipment: Option[String] = None,
                            typeEquipment: Option[String] = None,
                            natureEquipment: Option[String] = None,
                            categoryEquipment: Option[String] = None,
                            maxFlow: Option[String] = None,
                            usingFlow: Option[String] = None,
                            isRented: Option[String] = None,
                            isShared: Option[String] = None,
                            nbShared: Int = 1,
                            assignementRate: Option[String] = Some(""),
                            totalVolume: Option[String] = None,
                            totalVolumeDb: Option[Double] = None,
                            totalVolumeEstimatedDb: Option[Double] = None,
                            totalIndex: Option[String] = None,
                            comment: Option[String] = None,
                            watershedInstallation: Option[String] = None,
                            localityInstallation: Option[String] = None,
                            cityInstallation: Option[String] = None,
                            cadastreInstallation: Option[String] = None,
                            sampleTypeNameInstallation: Option[String] = None,
                            sampleNatureNameInstallation: Option[String] = None,
                            codeInstallation: Option[String] = None,
                            nameInstallation: Option[String] = Some(""),
                            ariditySector: Option[String] = Some(""),
                            nbPumps: Option[Int] = None,
                            readingCoeffCountingEquipment: Option[String] = None,
                            installationYearCountingEquipment: Option[String] = None,
                            numberCountingEquipment: Option[String] = None,
                            serialNumberCountingEquipment: Option[String] = None,
                            nameCountingEquipment: Option[String] = None,
                            link_count_index: Option[Seq[EditionCountIndex]] = None,
                            link_count_volume: Option[Seq[EditionCountVolume]] = None
                           ) {

  /**
    * Constructor
    * @param variousMateriel Various materiel corresponding to the equipment
    * @param watershed watershed labek
    * @param cadastre cadastre id
    * @param installation installation
    * @param sample sample point
    * @param nbShared number of time the equipment is shared
    * @param sandreCodeDao DAO for accessing sandre codes referentials
    * @param variousMaterielTypeDao DAO for accessing type of various materiel
    * @param cityDao DAO for accessing cities
    */
  def this(variousMateriel : VariousMateriel, watershed : Option[String], cadastre : Option[String],
           installation : InstallationWithLinks, sample : Option[InstallationSample], nbShared : Int)
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao : CityDao)
  = this(Some(variousMateriel.id),
    variousMateriel.reference, variousMateriel.name, None,
    variousMaterielTypeDao.getVariousMaterielType(variousMateriel.materielType.getOrElse(-1)).flatMap(_.name),
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("MAT.MOBILITE", variousMateriel.mobilityCode.getOrElse(-1)))),
    None, None, Some(variousMateriel.rent.fold("")(r => if(r)"OUI" else "NON")),
    Some(variousMateriel.isShared.fold(if(nbShared > 1) s"($nbShared)" else "")(s => (if(s)"OUI " else "NON ") + (if(nbShared > 1) s"($nbShared)" else ""))),
    nbShared, None, None, None, None, None,
    variousMateriel.comment, watershed, installation.location,
    cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name), cadastre,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // Sample type 1 reads the nature label from the ESO nature list. A missing sampleNature is
      // sent as code -1, so the label comes from whatever getSandreLabel returns for an unmatched
      // lookup. If sample itself is None, the whole nature field is None.
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO",
        s.sampleNature.getOrElse(-1))))
      // Sample type 2 picks the ESU nature list instead, with the same -1 fallback when no nature
      // is set.
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU",
        s.sampleNature.getOrElse(-1))))
      // With no sample type, no nature label is produced at all, even when sampleNature is filled.
      case None => None
      // Any other type value, for example 3, falls back to the generic nature list.
      case _ =>  Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }), installation.code,
    if(installation.name.isDefined) installation.name else Some(""),
    installation.link_sampleCharacteristics.map(sample => {
      // Only the first sample characteristic is read. An empty list or a missing drought sector
      // gives "" rather than None, while None is kept only when link_sampleCharacteristics itself
      // is None. The get below is reached only after the isDefined check.
      if(sample.nonEmpty && sample.head.droughtSector.isDefined)
        // The drought sector code is looked up in its own sandre list, and the resulting label
        // becomes ariditySector.
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sample.head.droughtSector.get))
      else ""})
  )

  /**
   * Equipment row built from various materiel plus its chronicles for a given year. totalVolume is
   * the estimated total over all chronicles, formatted with thousands grouping. totalVolumeDb
   * comes from EditionUtil.getTotalIndexByReadMode for this materiel id and year with coefficient
   * 1.0. totalVolumeEstimatedDb keeps only chronicles measured in year - 1, so year 2023.0 keeps
   * 2022 readings. Rent gives "OUI", "NON" or "" when unknown. Sharing gives, for example, "OUI
   * (3)" when shared with nbShared 3, "NON " for an unshared item with nbShared 1, and "(2)" when
   * the flag is unknown and nbShared is 2. Unlike the pump constructors, every chronicle becomes
   * both an index entry and a volume entry.
   */
  def this(variousMateriel : VariousMateriel, link_chronicle : Seq[MaterielChronicle], year: Double, watershed : Option[String],
           cadastre : Option[String], installation : InstallationWithLinks, sample : Option[InstallationSample],
           nbShared : Int, assignmentRate : Option[String])
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao,
           cityDao : CityDao, c : Connection)
  = this(Some(variousMateriel.id),
    variousMateriel.reference, variousMateriel.name, None,
    variousMaterielTypeDao.getVariousMaterielType(variousMateriel.materielType.getOrElse(-1)).flatMap(_.name),
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("MAT.MOBILITE", variousMateriel.mobilityCode.getOrElse(-1)))),
    None, None, Some(variousMateriel.rent.fold("")(r => if(r)"OUI" else "NON")),
    Some(variousMateriel.isShared.fold(if(nbShared > 1) s"($nbShared)" else "")(s => (if(s)"OUI " else "NON ") + (if(nbShared > 1) s"($nbShared)" else ""))),
    nbShared, assignmentRate,
    StringUtil.formatThousandNullableDouble(EditionUtil.getTotalEstimatedByReadMode(link_chronicle)),
    EditionUtil.getTotalIndexByReadMode(variousMateriel.id, year, Some(1.0)),
    EditionUtil.getTotalEstimatedByReadMode(link_chronicle.filter(chronicle => chronicle.measureDate.map(_.getYear).contains(year - 1))),
    StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(variousMateriel.id, Some(1.0), link_chronicle)),
    variousMateriel.comment, watershed, installation.location,
    cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name), cadastre,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // Same nature selection as in the first constructor: type 1 uses the ESO list, and a missing
      // nature is sent as -1.
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO",
        s.sampleNature.getOrElse(-1))))
      // Type 2 uses the ESU list.
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU",
        s.sampleNature.getOrElse(-1))))
      // No sample type means no nature label.
      case None => None
      // Other sample type values use the generic nature list.
      case _ =>  Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }), installation.code,
    if(installation.name.isDefined) installation.name else Some(""),
    installation.link_sampleCharacteristics.map(sample => {
      // First sample characteristic only. "" when there is none or it has no drought sector.
      if(sample.nonEmpty && sample.head.droughtSector.isDefined)
        // The drought sector label becomes ariditySector. The fields that follow leave nbPumps,
        // the reading coefficient, the installation year and the counter number empty, take the
        // serial number from the materiel, and leave the counter name empty.
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sample.head.droughtSector.get))
      else ""}),
    None, None, None, None, variousMateriel.serialNumber, None, Some(link_chronicle.map(chronicle =>
      new EditionCountIndex(chronicle))), Some(link_chronicle.map(chronicle => new EditionCountVolume(chronicle)))
  )

  /**
   * Pump row without chronicles, so every total and the assignment rate stay None. typeEquipment
   * comes from the pump type converted to Int, or -1 when absent. Flows get a decimal comma and
   * lose a trailing ",0", so 12.0 becomes "12" and 12.5 becomes "12,5". Category and nature still
   * come from the various materiel.
   */
  def this(variousMateriel : VariousMateriel, pump : Pump, watershed : Option[String], cadastre : Option[String],
           installation : InstallationWithLinks, sample : Option[InstallationSample], nbShared : Int)
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao : CityDao)
  = this(Some(variousMateriel.id), variousMateriel.reference, variousMateriel.name,
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("POMPES.TYPE", pump.pumpType.map(_.toInt).getOrElse(-1)))),
    variousMaterielTypeDao.getVariousMaterielType(variousMateriel.materielType.getOrElse(-1)).flatMap(_.name),
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("MAT.MOBILITE", variousMateriel.mobilityCode.getOrElse(-1)))),
    pump.maxFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    pump.operatingFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    Some(variousMateriel.rent.fold("")(r => if(r)"OUI" else "NON")),
    Some(variousMateriel.isShared.fold(if(nbShared > 1) s"($nbShared)" else "")(s => (if(s)"OUI " else "NON ") + (if(nbShared > 1) s"($nbShared)" else ""))),
    nbShared, None, None, None, None, None, variousMateriel.comment, watershed, installation.location,
    cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name), cadastre,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // Nature list chosen by sample type, as in the other constructors. Type 1 uses the ESO list.
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO",
        s.sampleNature.getOrElse(-1))))
      // Type 2 uses the ESU list.
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU",
        s.sampleNature.getOrElse(-1))))
      // No sample type leaves the nature empty.
      case None => None
      // Every other type value uses the generic nature list.
      case _ =>  Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }), installation.code,
    if(installation.name.isDefined) installation.name else Some(""),
    installation.link_sampleCharacteristics.map(sample => {
      // Reads the drought sector of the first characteristic only, giving "" when it is absent.
      if(sample.nonEmpty && sample.head.droughtSector.isDefined)
        // This label is the last positional argument, so nbPumps, the counter fields and both link
        // lists keep their None defaults.
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sample.head.droughtSector.get))
      else ""})
  )

  /**
   * Pump row with chronicles. The totals are computed as in the various materiel constructor with
   * chronicles. The chronicles are then split by measureType, where 2 feeds link_count_index and 1
   * feeds link_count_volume, and a chronicle with any other measure type is left out of both
   * lists. An empty chronicle list gives Some of empty lists, not None.
   */
  def this(variousMateriel : VariousMateriel, pump : Pump, link_chronicle : Seq[MaterielChronicle], year: Double, watershed : Option[String],
           cadastre : Option[String], installation : InstallationWithLinks, sample : Option[InstallationSample], nbShared : Int, assignmentRate : Option[String])
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao : CityDao,
           c : Connection)
  = this(Some(variousMateriel.id), variousMateriel.reference, variousMateriel.name,
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("POMPES.TYPE", pump.pumpType.map(_.toInt).getOrElse(-1)))),
    variousMaterielTypeDao.getVariousMaterielType(variousMateriel.materielType.getOrElse(-1)).flatMap(_.name),
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("MAT.MOBILITE", variousMateriel.mobilityCode.getOrElse(-1)))),
    pump.maxFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    pump.operatingFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    Some(variousMateriel.rent.fold("")(r => if(r)"OUI" else "NON")),
    Some(variousMateriel.isShared.fold(if(nbShared > 1) s"($nbShared)" else "")(s => (if(s)"OUI " else "NON ") + (if(nbShared > 1) s"($nbShared)" else ""))),
    nbShared, assignmentRate, StringUtil.formatThousandNullableDouble(EditionUtil.getTotalEstimatedByReadMode(link_chronicle)),
    EditionUtil.getTotalIndexByReadMode(variousMateriel.id, year, Some(1.0)),
    EditionUtil.getTotalEstimatedByReadMode(link_chronicle.filter(chronicle => chronicle.measureDate.map(_.getYear).contains(year - 1))),
    StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(variousMateriel.id, Some(1.0), link_chronicle)),
    variousMateriel.comment, watershed, installation.location,
    cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name), cadastre,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // Type 1 resolves the nature through the ESO list, with -1 when no nature is set.
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO",
        s.sampleNature.getOrElse(-1))))
      // Type 2 resolves it through the ESU list.
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU",
        s.sampleNature.getOrElse(-1))))
      // A sample without a type gets no nature label.
      case None => None
      // Remaining type values go to the generic nature list.
      case _ =>  Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }), installation.code,
    if(installation.name.isDefined) installation.name else Some(""),
    installation.link_sampleCharacteristics.map(sample => {
      // Only the head characteristic's drought sector is used.
      if(sample.nonEmpty && sample.head.droughtSector.isDefined)
        // The label goes into ariditySector. An empty or sector-less list gives "".
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sample.head.droughtSector.get))
      else ""}),
    None, None, None, None, variousMateriel.serialNumber, None,
    Some(link_chronicle.filter(_.measureType == 2).map(chronicle =>
      new EditionCountIndex(chronicle))),
    Some(link_chronicle.filter(_.measureType == 1).map(chronicle =>
      new EditionCountVolume(chronicle)))
  )

  /**
   * Row where the updated pump's values take precedence over the materiel: id, type, category,
   * mobility, flows, rent, sharing and comment come from updatedPump, while reference, name and
   * serial number come from variousMateriel. The assignment rate uses the updated pump's own rate
   * when present, formatted like the flows (0.5 becomes "0,5"), otherwise the given
   * assignmentRate. totalVolumeDb is computed with updatedPump.id, while totalIndex is computed
   * with variousMateriel.id.
   */
  def this(updatedPump: UpdatedPump, variousMateriel : VariousMateriel, link_chronicle : Seq[MaterielChronicle], year: Double, watershed : Option[String],
           cadastre : Option[String], installation : InstallationWithLinks, sample : Option[InstallationSample], nbShared : Int, assignmentRate : Option[String])
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao : CityDao,
           c : Connection)
  = this(Some(updatedPump.id.toInt), variousMateriel.reference, variousMateriel.name,
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("POMPES.TYPE", updatedPump.pumpType.map(_.toInt).getOrElse(-1)))),
    variousMaterielTypeDao.getVariousMaterielType(updatedPump.materielType.getOrElse(-1)).flatMap(_.name),
    Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("MAT.MOBILITE", updatedPump.mobilityCode.getOrElse(-1)))),
    updatedPump.maxFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    updatedPump.operatingFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    Some(updatedPump.rent.fold("")(r => if(r)"OUI" else "NON")),
    Some(updatedPump.isShared.fold(if(nbShared > 1) s"($nbShared)" else "")(s => (if(s)"OUI " else "NON ") + (if(nbShared > 1) s"($nbShared)" else ""))), nbShared,
    if(updatedPump.assignmentRate.isDefined) Some(updatedPump.assignmentRate.get.toString.replace('.', ',').stripSuffix(",0")) else assignmentRate,
    StringUtil.formatThousandNullableDouble(EditionUtil.getTotalEstimatedByReadMode(link_chronicle)),
    EditionUtil.getTotalIndexByReadMode(updatedPump.id, year, Some(1.0)),
    EditionUtil.getTotalEstimatedByReadMode(link_chronicle.filter(chronicle => chronicle.measureDate.map(_.getYear).contains(year - 1))),
    StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(variousMateriel.id, Some(1.0), link_chronicle)),
    updatedPump.comment, watershed, installation.location,
    cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name), cadastre,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // Type 1 selects the ESO nature list. A missing nature is sent as -1.
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO",
        s.sampleNature.getOrElse(-1))))
      // Type 2 selects the ESU nature list.
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU",
        s.sampleNature.getOrElse(-1))))
      // An untyped sample gives None for the nature.
      case None => None
      // Any other type falls back to the generic nature list.
      case _ =>  Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }), installation.code,
    if(installation.name.isDefined) installation.name else Some(""),
    installation.link_sampleCharacteristics.map(sample => {
      // Drought sector from the first characteristic only, otherwise "".
      if(sample.nonEmpty && sample.head.droughtSector.isDefined)
        // This label fills ariditySector. Index and volume links are then split by measureType 2
        // and 1, as in the pump constructor above.
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sample.head.droughtSector.get))
      else ""}),
    None, None, None, None, variousMateriel.serialNumber, None,
    Some(link_chronicle.filter(_.measureType == 2).map(chronicle =>
      new EditionCountIndex(chronicle))),
    Some(link_chronicle.filter(_.measureType == 1).map(chronicle =>
      new EditionCountVolume(chronicle)))
  )

  /**
   * Row built from a bare pump, with no various materiel, so reference, name, category, nature,
   * rent, sharing and comment stay None. Even when nbShared is greater than 1, isShared gets no
   * count suffix here. Both totals use pump.id. Named arguments set the link lists so that nbPumps
   * and the counter fields keep their None defaults.
   */
  def this(pump : Pump, link_chronicle : Seq[MaterielChronicle], year: Double, watershed : Option[String],
           cadastre : Option[String], installation : InstallationWithLinks, sample : Option[InstallationSample], nbShared : Int, assignmentRate : Option[String])
          (implicit sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao : CityDao,
           c : Connection)
  = this(Some(pump.id.toInt), None,
    None, Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("POMPES.TYPE", pump.pumpType.map(_.toInt).getOrElse(-1)))),
    None, None,
    pump.maxFlow.map(_.toString.replace('.', ',').stripSuffix(",0")),
    pump.operatingFlow.map(_.toString.replace('.', ',').stripSuffix(",0")), None, None, nbShared,
    assignmentRate, StringUtil.formatThousandNullableDouble(EditionUtil.getTotalEstimatedByReadMode(link_chronicle)),
    EditionUtil.getTotalIndexByReadMode(pump.id, year, Some(1.0)),
    EditionUtil.getTotalEstimatedByReadMode(link_chronicle.filter(chronicle => chronicle.measureDate.map(_.getYear).contains(year - 1))),
    StringUtil.formatThousandNullableDouble(EditionUtil.getTotalIndexChronicles(pump.id, Some(1.0), link_chronicle)),
    None, watershed, installation.location,
    cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name), cadastre,
    sample.flatMap(_.sampleType).map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
    sample.flatMap(s => s.sampleType match {
      // Type 1 nature comes from the ESO list, with the -1 fallback for a missing code.
      case Some(1) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO",
        s.sampleNature.getOrElse(-1))))
      // Type 2 nature comes from the ESU list.
      case Some(2) => Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU",
        s.sampleNature.getOrElse(-1))))
      // No sample type gives no nature.
      case None => None
      // Other type values read the generic nature list.
      case _ =>  Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
    }), installation.code,
    if(installation.name.isDefined) installation.name else Some(""),
    installation.link_sampleCharacteristics.map(sample => {
      // Only the first characteristic's drought sector counts. An empty list or a missing sector
      // gives "".
      if(sample.nonEmpty && sample.head.droughtSector.isDefined)
        // The sector label becomes ariditySector. The chronicle split is the same as in the other
        // pump constructors: type 2 goes to index, type 1 to volume.
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", sample.head.droughtSector.get))
      else ""}), link_count_index = Some(link_chronicle.filter(_.measureType == 2).map(chronicle =>
      new EditionCountIndex(chronicle))),
    link_count_volume = Some(link_chronicle.filter(_.measureType == 1).map(chronicle =>
      new EditionCountVolume(chronicle))))

  /**
   * Copies a row already built by one of the constructors above and adds the counter details and
   * nbPumps. The flows are formatted again, which leaves an already formatted value unchanged, for
   * example "12,0" becomes "12" and "12" stays "12". The counter's reading coefficient is turned
   * into a string with a decimal comma, so 1.0 becomes "1". A missing nameInstallation is replaced
   * by Some("").
   */
  def this(pump : EditionEquipment, counter : EditionCountingEquipment, nbPumps : Int)
  = this(pump.idEquipment, pump.numberEquipment,
    pump.nameEquipment, pump.typeEquipment, pump.natureEquipment,
    pump.categoryEquipment, pump.maxFlow.map(_.replace('.', ',').stripSuffix(",0")),
    pump.usingFlow.map(_.replace('.', ',').stripSuffix(",0")), pump.isRented, pump.isShared,
    pump.nbShared, pump.assignementRate, pump.totalVolume,
    pump.totalVolumeDb, pump.totalVolumeEstimatedDb, pump.totalIndex,
    pump.comment, pump.watershedInstallation, pump.localityInstallation,
    pump.cityInstallation, pump.cadastreInstallation, pump.sampleTypeNameInstallation,
    pump.sampleNatureNameInstallation, pump.codeInstallation,
    if(pump.nameInstallation.isDefined) pump.nameInstallation else Some(""), pump.ariditySector,
    Some(nbPumps), counter.readingCoeffCountingEquipment.map(_.toString.replace('.', ',').stripSuffix(",0")),
    counter.installationYearCountingEquipment, counter.numberCountingEquipment,
    counter.serialNumberCountingEquipment, counter.nameCountingEquipment,
    pump.link_count_index, pump.link_count_volume)
}

/**
  * Companion object of EditionEquipment
  */
object EditionEquipment {
  /**
   * Jsonx derives the reads and writes for all 34 fields, using the field names as JSON keys. Any
   * code that serializes a row or a collection of rows relies on this implicit being in scope.
   */
  implicit val format : Format[EditionEquipment] = Jsonx.formatCaseClass[EditionEquipment]
}
