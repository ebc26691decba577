/*
 * Builds the data for a blank, pre-filled water-use declaration PDF from a declaration id.
 * getEmptyDeclaration loads the declaration, its exploitation and survey, then hands them to
 * createEmptyDeclaration, which resolves the operator and legal user and assembles an
 * EditionDeclaration. Installation, equipment, owner, storage and user sections come from the
 * helper methods below, which mix DAO calls with direct Anorm queries on the injected Database.
 * When a section has no data, the helpers usually return a single default-constructed element
 * instead of an empty sequence.
 */
package controllers.fileExport

import javax.inject.Inject

import anorm._
import anorm.SqlParser._
import dao.itf.AgriDao
import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment, EditionOwner, EditionSamplingWork, EditionUse, EditionWaterStorage}
import domain.edition.agri.declaration._
import domain.edition.agri.EditionDeclaration
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.SampleCasing
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankWithLinks
import fr.aquasys.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import fr.aquasys.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.materiel.domain.model.counter.Counter
import fr.aquasys.daeau.materiel.domain.model.pump.Pump
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.station.links.geo.GeoData
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.db.Database
import _root_.util.EditionUtil

class EmptyDeclarationEdition @Inject() (
  implicit logUtil: LogUtil, database: Database, agriDao: AgriDao,
  declarationDao: DeclarationDao, exploitationDao: ExploitationDao,
  contributorsDao: ContributorsDao, managementUnitsDao: ManagementUnitsDao,
  sandreCodeDao: SandreCodeDao, contactDao: ContactDao, installationDao: InstallationDao,
  variousMaterielTypeDao: VariousMaterielTypeDao, cityDao: CityDao,
  agriTankDao: AgriTankDao
) {
  /**
    * Build an empty declaration edition for a declaration
    * @param idDeclaration declaration where is the survey
    * @return the edition, the target pdf file name and the survey year
    */
  def getEmptyDeclaration(idDeclaration: Long): (EditionDeclaration, String, Int) = {
    // Each .get here and below throws NoSuchElementException when the declaration, its
    // exploitation id or the exploitation is missing, so a declaration without these cannot be
    // exported.
    val declaration = declarationDao.getDeclaration(idDeclaration).get
    val exploitation = exploitationDao.getExploitation(declaration.idExploitation.get)
    // The survey is read with a raw query, and .single throws if no row or several rows match the
    // id.
    val survey: Survey = database.withConnection(
      implicit c =>
        SQL"select * from agri_enquetes where id = ${declaration.idSurvey}".as(Survey.parser.single)
    )
    val endDate = survey.endDate match {
      case Some(date) => Some(date.toString("dd/MM/YYYY"))
      case None => None
    }
    // The file name is the exploitation codification, or an empty string, then "_", the survey
    // year and ".pdf". For example, codification "E01" and year Y give "E01_Y.pdf". A survey
    // without a year throws here.
    val targetName: String = exploitation.get.codification.getOrElse("") + "_" + survey.year.get + ".pdf"

    (createEmptyDeclaration(declaration, exploitation.get, endDate, survey), targetName, survey.year.get)
  }

  def createEmptyDeclaration(
        declaration: fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks,
        exploitation: fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks,
        endDate: Option[String],
        survey: Survey) : EditionDeclaration = {

    // operatorCode is stored as a Long and narrowed to Int for the contributor lookup, and a
    // missing operator throws.
    val operator = contributorsDao.getWithId(exploitation.operatorCode.get.toInt).get

    // Picks the legal user's contact id. The first linked contributor with contributorType -1 wins
    // if it has a contactCode. Otherwise, including when there are no links or no match, the
    // operator's legalRepresentative is used.
    val legalUserId =
      if (exploitation.link_contributors.getOrElse(Seq()).nonEmpty) {
        exploitation.link_contributors.get.find(contact =>
          contact.contributorType.isDefined && contact.contributorType.get == -1
        ) match {
          case Some(contact) =>
            contact.contactCode match {
              case Some(id) => Some(id.toLong)
              case None => operator.legalRepresentative
            }
          case None => operator.legalRepresentative
        }
      } else {
        operator.legalRepresentative
      }

    // A legal-user section is produced only when the operator's structureType does not contain 1
    // and the contact exists. Otherwise it is None, which getUser then turns into a None
    // representative name.
    val legalUserEdition = legalUserId match {
      case Some(id) =>
        val legalUser = contactDao.get(id.toInt)
        if (!operator.structureType.contains(1) && legalUser.isDefined) {
          Some(Seq(new EditionLegalUser(legalUser.get)(cityDao, sandreCodeDao)))
        } else None
      case None => None
    }

    // Real volumes are read for the year before the survey when surveyType is 1 or absent,
    // otherwise for the survey year itself. For example, a type-1 survey of year Y reads volumes
    // of Y - 1, while a type-2 survey reads Y.
    val yearReal : Int = if (survey.surveyType.getOrElse(1) == 1) survey.year.get - 1 else survey.year.get

    // Every section is wrapped in Some, so the edition always gets user, installation, contributor
    // and volume sections, even when those sequences hold only placeholder elements.
    new EditionDeclaration(declaration, operator, exploitation, endDate,
      Some(getDeclarationInstallations(exploitation, declaration, survey.year)),
      Some(getUser(operator, survey, legalUserEdition)),
      legalUserEdition,
      Some(getVariousUsers(exploitation.link_contributors.getOrElse(Seq()))),
      Some(agriDao.getRealVolumesData(exploitation.idExploitation, yearReal)),
      Some(agriDao.getRealVolumesAntifreeze(exploitation.idExploitation, survey.idSurvey)),
      survey.year, None, None, None, None
    ) (sandreCodeDao)
  }

  /**
    * Get every installations for a declaration
    * @param exploitation exploitation where there are installations
    * @param declarationWithLinks declaration where there are installations
    * @param year year of declaration
    * @return sequence of installations
    */
  def getDeclarationInstallations(
      exploitation: fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks,
      declarationWithLinks: fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks,
      year: Option[Int]): Seq[EditionSamplingPoint] = {
    // All management units are loaded once, before the loop, and reused to resolve both the
    // management and sub-management names of each installation.
    val managementUnits = managementUnitsDao.getAllManagementUnits
    // Keeps sampling points whose stateCode is not 3 (an absent code counts as 1 and is kept) and
    // whose end date is absent or not earlier than the current time. Each kept point yields one
    // EditionSamplingPoint.
    for (
      samplingPoint <- exploitation.link_samplings.getOrElse(Seq()).filter(point =>
        point.stateCode.getOrElse(1) != 3 &&
        (
          point.endDate.isEmpty ||
          (point.endDate.isDefined && point.endDate.get.getMillis >= new DateTime().getMillis)
        )
      )
    ) yield {
      // The installation id must be set and the installation must exist, or .get throws.
      val currentInstallation = installationDao.getWithLinks(samplingPoint.idInstallation.get.toInt).get
      // The cadastre text is the parcel, a space, then the section of the first geo entry, so a
      // missing part leaves a leading or trailing space. It is "" when there is no geo data.
      val infoGeo = if (currentInstallation.link_geo.exists(_.nonEmpty)) {
        val geo: GeoData = currentInstallation.link_geo.get.head
        geo.parcel.getOrElse("") + " " + geo.section.getOrElse("")
      } else ""
      // Only the first sample is used. When there is none, a placeholder with idInstallation -1 is
      // built, and that -1 is what every lookup below checks to skip its query.
      val sampleDetails = if (samplingPoint.link_samples.exists(_.nonEmpty)) { samplingPoint.link_samples.get.head }
      else {
        new InstallationSample(-1, None, None, None, None, None,
          None, None, None, None, None, None,
          None, None)
      }

      // Looks up the unit names by code in the preloaded list. A code with no matching unit gives
      // None, and the constructor call below then passes Some("").
      val managementUnit = if (currentInstallation.managementCode.isDefined) {
        managementUnits.find(managementUnit => managementUnit.managementCode == currentInstallation.managementCode.get)
      } else None
      val subManagementUnit = if (currentInstallation.subManagementCode.isDefined) {
        managementUnits.find(subManagementUnit => subManagementUnit.managementCode == currentInstallation.subManagementCode.get)
      } else None

      // All reference lookups for the point share one transaction. Each lookup is skipped, giving
      // None, when the sample is the placeholder or its code is absent, and singleOpt gives None
      // when no row matches.
      val (watershed, aquifer, dbLisa, dbSandreCodeLisa, codificationAE, nbSharedPoint, sharedLabel) = database.withTransaction(
        implicit c => {
          val watershed = if (sampleDetails.idInstallation != -1 && sampleDetails.bvCode.isDefined) {
            SQL"select nom from bassins_versants where codebv = ${sampleDetails.bvCode.get}".as(scalar[String].singleOpt)
          } else None

          val aquifer = if (sampleDetails.idInstallation != -1 && sampleDetails.accompanyingAquiferCode.isDefined) {
            SQL"select libelle from aquiferes where codeaquifere = ${sampleDetails.accompanyingAquiferCode.get}".as(scalar[String].singleOpt)
          } else None
          val dbLisa = if (sampleDetails.idInstallation != -1 && sampleDetails.lisaDbCode.isDefined) {
            // Builds the label as the Sandre code, " - ", then the name. The next query reads the
            // bare code separately.
            SQL"select code_sandre || ' - ' || nom from entites_hydrogeologiques where codeentitehydro = ${sampleDetails.lisaDbCode.get}".as(scalar[String].singleOpt)
          } else None
          val dbSandreCodeLisa = if (sampleDetails.idInstallation != -1 && sampleDetails.lisaDbCode.isDefined) {
            SQL"select code_sandre from entites_hydrogeologiques where codeentitehydro = ${sampleDetails.lisaDbCode.get}".as(scalar[String].singleOpt)
          } else None
          // The shared-exploitation helper returns a pair whose first element is the count and
          // second the label. It needs the year, so a None year throws here for any real sample.
          val nbSharedPoint = if (sampleDetails.idInstallation != -1) {
            Some(EditionUtil.getNbSharedExploitationForPoint(sampleDetails.idInstallation, year.get, exploitation.idExploitation))
          } else None

          (watershed, aquifer, dbLisa, dbSandreCodeLisa, sampleDetails.sandreCode, nbSharedPoint.map(_._1), nbSharedPoint.map(_._2))
        }
      )

      // Equipment is resolved after the transaction above, because it needs the watershed name
      // found there.
      val equipments = getEquipments(samplingPoint.idInstallation.get, watershed, Some(infoGeo),
        currentInstallation, Some(sampleDetails), year, exploitation.operatorCode.get)
      new EditionSamplingPoint(samplingPoint, currentInstallation, Some(sampleDetails), declarationWithLinks, Some(infoGeo),
        watershed, aquifer, None,
        if (managementUnit.isDefined) managementUnit.get.name else Some(""),
        if (subManagementUnit.isDefined) subManagementUnit.get.name else Some(""),
        dbLisa, dbSandreCodeLisa, codificationAE, nbSharedPoint, sharedLabel,
        Some(getOwner(currentInstallation.ownerCode)), Some(getSamplingWorks(samplingPoint.link_sampleCasings.get)),
        Some(getWaterStorages(samplingPoint.link_sampleTanks.get)),
        Some(Seq(new EditionUse())),
        Some(equipments._1), Some(equipments._2)
      )(sandreCodeDao, cityDao)
    }
  }

  /**
   * Returns one EditionSamplingWork per casing, or a single default-constructed one when there are
   * none, so the section is never empty.
   */
  def getSamplingWorks(sampleCasings : Seq[SampleCasing]): Seq[EditionSamplingWork] = {
    if (sampleCasings.isEmpty) {
      Seq(new EditionSamplingWork())
    } else {
      sampleCasings.map(x => new EditionSamplingWork(x))
    }
  }

  /**
   * Loads every contact and searches them in memory. A set id with no matching contact falls back
   * to Contact(0), while an unset id gives an owner built from Some(-1).
   */
  def getOwner(idOwner: Option[Int]): Seq[EditionOwner] = {
    val contacts = contactDao.getAll
    if (idOwner.isDefined) {
      val ownerContact = contacts.find(contact =>
        contact.id == idOwner.get
      ).getOrElse(new fr.aquasys.daeau.referentials.contact.Contact(0))
      Seq(new EditionOwner(ownerContact)(sandreCodeDao, cityDao))
    } else {
      Seq(new EditionOwner(Some(-1)))
    }
  }

  /**
   * Returns one EditionWaterStorage per tank, or a single default-constructed one when there are
   * none.
   */
  def getWaterStorages(waterStorages: Seq[SampleTankWithLinks]): Seq[EditionWaterStorage] = {
    if (waterStorages.isEmpty)
      Seq(new EditionWaterStorage())
    else
      waterStorages.map(x => new EditionWaterStorage(x)(sandreCodeDao, agriTankDao))
  }

  /**
    * Get every pumps and counters for an installation and a year
    * @param idInstallation id of installation
    * @param watershed name of watershed
    * @param installation current installation
    * @param sample sample of the installation
    * @param year year where pumps need to be present
    * @return sequence of pumps and sequence of counters
    */
  def getEquipments(idInstallation: Long, watershed: Option[String], cadastre: Option[String],
                installation: fr.aquasys.daeau.installation.domain.InstallationWithLinks,
                sample: Option[InstallationSample], year: Option[Int],
                operatorCode: Long): (Seq[EditionEquipment], Seq[EditionCountingEquipment]) = {
    // First gets the ids of type-7 situations on this installation whose period overlaps year Y:
    // it starts before the end of Y and ends after the end of Y - 1, and open bounds count as
    // overlapping. These are then narrowed to materials with no manager, this operator as manager,
    // or the shared flag.
    val (equipmentIds, equipmentsVariousMat, equipmentsPumpDetails) = database.withTransaction(
      implicit c => {
        val equipmentIds =
          SQL"select id from mat_divers_situations where codesite = $idInstallation and typesite = 7 and (datesituation is null or datesituation < '31/12/#${year.get} 23:59:59') and (datefinsituation is null or datefinsituation > '31/12/#${year.get - 1} 23:59:59')"
            .as(scalar[Int].*)
        val equipmentFiltered: Seq[VariousMateriel] = if (equipmentIds.nonEmpty) {
          SQL"select * from mat_divers where id in ($equipmentIds) and (codegestionnaire is null or codegestionnaire = $operatorCode or partage is true)".as(VariousMateriel.parser.*)
        } else Seq()
        val equipmentFilteredIds = equipmentFiltered.map(_.id)
        val pumps = if (equipmentFilteredIds.nonEmpty) {
          SQL"select * from mat_pompes where id in ($equipmentFilteredIds)"
            .as(Pump.parser.*)
        } else Seq()

        (equipmentFilteredIds, equipmentFiltered, pumps)
      })

    // Builds one EditionEquipment per kept material, with pump details when a matching mat_pompes
    // row exists and without them otherwise.
    val editionEquipments = for (equipmentId <- equipmentIds) yield {
      val pumpVariousMat = equipmentsVariousMat.find(pump => pump.id == equipmentId)
      val pumpDetails = equipmentsPumpDetails.find(pump => pump.id == equipmentId)

      // A material with an administrator that is not flagged shared counts as used by one
      // exploitation. Otherwise the shared count for the year is computed in its own transaction.
      val nbShared =
        if (pumpVariousMat.get.administrator.isDefined && !pumpVariousMat.get.isShared.getOrElse(false)) 1
        else database.withTransaction(
          implicit c =>
            EditionUtil.getNbSharedExploitationForPump(equipmentId, year.get)
        )

      if (pumpDetails.isDefined) {
        new EditionEquipment(pumpVariousMat.get, pumpDetails.get, watershed, cadastre, installation, sample,
          nbShared)(sandreCodeDao, variousMaterielTypeDao, cityDao)
      } else {
        new EditionEquipment(pumpVariousMat.get, watershed, cadastre, installation, sample,
          nbShared)(sandreCodeDao, variousMaterielTypeDao, cityDao)
      }
    }

    // Each kept material id is used as a site code in type-8 situations to find its counters,
    // producing (material id, counter id) pairs. The counter's material and counting rows are then
    // loaded in bulk.
    val (mapIdPumpsIdCounts, counterVariousMat, equipmentsCountingDetailedInfos) = database.withTransaction(
      implicit c => {
        val parser = get[Int](1) ~ get[Int](2)

        val mapIdPumpsIdCounts: Seq[(Int, Int)] = equipmentIds.flatMap(idPump =>
          SQL"select $idPump, id from mat_divers_situations where codesite = $idPump and typesite = 8 and (datesituation is null or datesituation < '01/01/#${year.get} 00:00:00') and (datefinsituation is null or datefinsituation > '01/01/#${year.get - 1} 00:00:00')"
            .as(parser.*).map { case a ~ b => a -> b }
        )
        val equipmentCountingIds = mapIdPumpsIdCounts.map(_._2)
        (
          mapIdPumpsIdCounts,
          if (equipmentCountingIds.nonEmpty) { SQL"select * from mat_divers where id in ($equipmentCountingIds)"
            .as(VariousMateriel.parser.*) } else Seq(),
          if (equipmentCountingIds.nonEmpty) { SQL"select * from mat_comptages where codeinstallation in ($equipmentCountingIds)"
            .as(Counter.parser.*) } else Seq())
      })

    // Each pair yields one EditionCountingEquipment, so a counter linked to two pumps appears
    // twice, once per pump id.
    val editionCountingEquipments = for (mPC <- mapIdPumpsIdCounts) yield {
      val counter = counterVariousMat.find(pump => pump.id == mPC._2)
      val counterDetails = equipmentsCountingDetailedInfos.find(pump => pump.id == mPC._2)

      // Per counter, one transaction reads the codification valid during year Y and several type-2
      // measures. These are the latest value in Y - 2 and the latest value in each of June to
      // September of Y - 1. Each is None when absent, and the shared count follows the same rule
      // as for pumps.
      val (codificationAE, lastIndexPrevYear, lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept, nbShared) = database.withTransaction(
        implicit c => {
          (
            SQL"select referenceinterne from mat_codifications where id = ${mPC._2} and typesite = 5 and typecodification = 1 and (datedebut is null or datedebut < '31/12/#${year.get} 23:59:59') and (datefin is null or datefin > '31/12/#${year.get - 1} 23:59:59') limit 1".as(scalar[String].singleOpt),
            SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 2} order by datemesure desc limit 1".as(scalar[Double].singleOpt),
            SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 6 order by datemesure desc limit 1".as(scalar[Double].singleOpt),
            SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 7 order by datemesure desc limit 1".as(scalar[Double].singleOpt),
            SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 8 order by datemesure desc limit 1".as(scalar[Double].singleOpt),
            SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 9 order by datemesure desc limit 1".as(scalar[Double].singleOpt),
            if (counter.get.administrator.isDefined && !counter.get.isShared.getOrElse(false)) 1
            else EditionUtil.getNbSharedExploitationForCounter(mPC._2, year.get)
          )
        }
      )

      // With no mat_comptages row for the counter, the constructor that takes no counting details
      // is used.
      if (counterDetails.isDefined) {
        new EditionCountingEquipment(counter.get, counterDetails.get, codificationAE,
          mPC._1, lastIndexPrevYear, lastIndexJune, lastIndexJuly,
          lastIndexAug, lastIndexSept, nbShared)(variousMaterielTypeDao, sandreCodeDao)
      } else {
        new EditionCountingEquipment(counter.get, codificationAE,
          mPC._1, lastIndexPrevYear, lastIndexJune, lastIndexJuly,
          lastIndexAug, lastIndexSept, nbShared)(variousMaterielTypeDao, sandreCodeDao)
      }
    }

    val emptyEditionCountingEquipments = Seq(new EditionCountingEquipment())
    val emptyEditionEquipments = Seq(new EditionEquipment())

    // Counters are found only through pumps, so having no pumps implies having no counters. The
    // last branch therefore covers the case where both are empty and returns one placeholder of
    // each.
    if (editionEquipments.nonEmpty && editionCountingEquipments.nonEmpty) {
      (editionEquipments, editionCountingEquipments.toSeq)
    } else if (editionEquipments.nonEmpty) {
      (editionEquipments, emptyEditionCountingEquipments)
    } else {
      (emptyEditionEquipments, emptyEditionCountingEquipments)
    }
  }

  def getUser(operator: fr.aquasys.daeau.referentials.contributor.model.ContributorWithLinks,
              survey: Survey,
              legalUserEdition : Option[Seq[EditionLegalUser]]): Seq[EditionUser] = {
    // A birthdate is read only when structureType contains 1, which is exactly the case in which
    // createEmptyDeclaration builds no legal-user section. So at most one of birthdate and
    // legal-user name is filled.
    val birthdate = if (operator.structureType.contains(1) && operator.legalRepresentative.isDefined) {
      contactDao.get(operator.legalRepresentative.get.toInt) match {
        case Some(c) => c.birthdate
        case _ => None
      }
    } else None
    // Both codification queries keep only entries valid at the current time, open bounds included,
    // and take one row. Type 1 gives the pacage and type 5 the AE interlocutor. The organization
    // is the contributor referenced by the survey.
    val (pacage, interlocutorAE, organization) = database.withConnection(
      implicit c => {
        val pacage = SQL"select codification from intervenants_codifications where typecodification = 1 and codeintervenant = ${operator.id} and (datedebut is null or datedebut < now()) and (datefin is null or datefin > now()) limit 1"
          .as(scalar[String].singleOpt)
        val interlocutorAE = SQL"select codification from intervenants_codifications where typecodification = 5 and codeintervenant = ${operator.id} and (datedebut is null or datedebut < now()) and (datefin is null or datefin > now()) limit 1"
          .as(scalar[String].singleOpt)
        val organization = SQL"select * from intervenants where codeintervenant = ${survey.contributorId} limit 1"
          .as(fr.aquasys.daeau.referentials.contributor.model.Contributor.parser.singleOpt)

        (pacage, interlocutorAE, organization)
      }
    )
    // A present but empty legal-user list gives Some(""), and an absent list gives None.
    val legalRepresentativeName = legalUserEdition match {
      case Some(legalRep) => if (legalRep.nonEmpty) legalRep.head.nameLegalUser else Some("")
      case None => None
    }
    Seq(new EditionUser(operator, pacage, birthdate, interlocutorAE, organization, legalRepresentativeName)(cityDao))
  }

  /**
   * Loads every contact once and matches each linked contributor by contactCode, which must be set
   * or .get throws. Contributors whose contact is not found are dropped by the for-comprehension.
   * When there are no linked contributors, a single placeholder built on Contact(-1) is returned.
   */
  def getVariousUsers(variousUsers: Seq[ExploitationContributor]): Seq[EditionVariousUser] = {
    val contacts = contactDao.getAll
    if (variousUsers.isEmpty) {
      Seq(new EditionVariousUser(new fr.aquasys.daeau.referentials.contact.Contact(-1))(sandreCodeDao, cityDao))
    } else {
      for (variousUser <- variousUsers; variousUserDetails <- contacts.find(contact => contact.id == variousUser.contactCode.get)) yield {
        new EditionVariousUser(variousUser, variousUserDetails)(sandreCodeDao, cityDao)
      }
    }
  }
}
