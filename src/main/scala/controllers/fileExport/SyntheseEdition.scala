/*
 * Builds the data behind an exploitation's yearly declaration summary for PDF export.
 * `getSynthese` loads the declaration, exploitation and survey, then hands them to
 * `createSynthese` inside one database transaction. `createSynthese` merges stored contributors
 * with the declaration's updates to get the operator, the legal user and the other users. It
 * builds sampling points with their owners, casings, tanks, uses and equipment, and adds usage and
 * volume summaries plus planned and real use tables read by raw SQL. Throughout, a row saved
 * during the declaration (mode "c" created, "d" deleted, other values updated) overrides the
 * stored referential row. When nothing is found, a one-element sequence holding an empty
 * placeholder is returned so the layout always has a row.
 */
package controllers.fileExport

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import dao.itf.AgriDao
import domain.edition.agri._
import domain.edition.agri.declaration._
import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment, EditionOwner, EditionSamplingWork, EditionUse, EditionWaterStorage}
import domain.edition.agri.declaration.samplingPoint.useFull.{EditionIrrigatedUse, EditionOtherUse, EditionVariousUse}
import fr.aquasys.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.aquasys.daeau.agri_mobile.exploitation.ExploitationDao
import fr.aquasys.daeau.agri_mobile.links.declaration.chronicle.MaterielChronicleInput
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.casing.DeclarationCasing
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.DeclarationTankWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.tank.periodes.DeclarationSampleTankPeriode
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.updatedMaterial.{UpdatedMaterial, UpdatedMaterialDao}
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisionalWithLinks
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.periodes.UsageProvisionalPeriode
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.{UpdatedContributorDao, UpdatedContributorWithLinks}
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.link_installations.UpdatedContributorInstallation
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedContributor.link_types.UpdatedContributorType
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedCounter.{UpdatedCounter, UpdatedCounterDao}
import fr.aquasys.daeau.agri_mobile.links.declaration.updatedPump.{UpdatedPump, UpdatedPumpDao}
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.ExploitationSamplingPointDao
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.{InstallationSample, InstallationSampleDao}
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.{SampleCasing, SampleCasingDao}
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.{SampleTankDao, SampleTankWithLinks}
import fr.aquasys.daeau.agri_mobile.referencial.counterVolume.CounterVolumeDao
import fr.aquasys.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.aquasys.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.aquasys.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.aquasys.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.materiel.domain.model.counter.Counter
import fr.aquasys.daeau.materiel.domain.model.pump.Pump
import fr.aquasys.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.aquasys.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.aquasys.daeau.referentials.agri.itf.AgriculturalUseDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.cultures.itf.CulturesDao
import fr.aquasys.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import util.{EditionUtil, StringUtil}

/**
 * Keeps no state between calls; every DAO arrives through the injected implicit parameter list, so
 * each one is also an implicit value inside the class body.
 */
class SyntheseEdition @Inject()(implicit logUtil: LogUtil,
                                database: Database,
                                agriDao: AgriDao,
                                declarationDao: DeclarationDao,
                                exploitationDao: ExploitationDao,
                                contributorsDao: ContributorsDao,
                                managementUnitsDao: ManagementUnitsDao,
                                sandreCodeDao: SandreCodeDao,
                                contactDao: ContactDao,
                                installationDao: InstallationDao,
                                variousMaterielTypeDao: VariousMaterielTypeDao,
                                updatedContributorDao: UpdatedContributorDao,
                                cityDao: CityDao,
                                installationSampleDao: InstallationSampleDao,
                                sampleCasingDao: SampleCasingDao,
                                sampleTankDao: SampleTankDao,
                                updatedMaterialDao: UpdatedMaterialDao,
                                updatedPumpDao: UpdatedPumpDao,
                                updatedCounterDao: UpdatedCounterDao,
                                culturesDao: CulturesDao,
                                typeIrrigationDao: TypeIrrigationDao,
                                exploitationSamplingPointDao: ExploitationSamplingPointDao,
                                counterVolumeDao: CounterVolumeDao,
                                usageDao: AgriculturalUseDao,
                                agriTankDao: AgriTankDao) {

  /**
   * Returns the summary model, the PDF file name, the survey year and the base name without
   * extension. For codification "E12" and survey year 2024 it returns "E12_synthese_2024.pdf" and
   * "E12_synthese_2024".
   */
  def getSynthese(idDeclaration: Long): (EditionDeclaration, String, Int, String) = {
    // `.get` throws NoSuchElementException when the declaration does not exist or has no
    // exploitation id; nothing is caught here.
    val declaration = declarationDao.getDeclaration(idDeclaration).get
    val exploitation = exploitationDao.getExploitation(declaration.idExploitation.get)

    // Play's `withTransaction` commits when the block returns and rolls back if it throws, so the
    // survey query and every query made with `c` by `createSynthese` share one transaction.
    database.withTransaction{ implicit c =>
      // Anorm's `single` throws unless exactly one survey row matches.
      val survey = SQL("select * from agri_enquetes where id = {idSurvey}").on(
        "idSurvey" -> declaration.idSurvey
      ).as(Survey.parser.single)

      // A missing codification leaves the name starting with "_synthese_"; a survey without a year
      // makes `.get` throw.
      val fileName = exploitation.get.codification.getOrElse("") + "_synthese_" + survey.year.get
      val targetName = fileName + ".pdf"

      (createSynthese(declaration, exploitation.get, survey), targetName, survey.year.get, fileName)
    }
  }

  /**
   * Assembles the summary in a fixed order: users first, then declared installations, then the
   * remaining exploitation points, which need the declared list. Both lists are joined, sorted and
   * fed to the summaries, and the real-volume and antifreeze figures come from `agriDao`.
   */
  def createSynthese(declaration: DeclarationWithLinks, exploitation: ExploitationWithLinks, survey: Survey)(implicit c: Connection): EditionDeclaration = {
    val updatedContributors = updatedContributorDao.getUpdatedContributors(declaration.idSurvey.get)
    // Stored exploitation roles are converted to the same type as the declaration's role updates,
    // so the fold below can mix both in one list.
    val exploitationRoles = exploitation.link_contributors.getOrElse(Seq()).map(UpdatedContributorType.toContributorType)

    // Applies role updates in declaration order. Starting from [A, B] with updates [d B, c C, u
    // A'], the steps give [A], then [A, C], then [C, A']: an updated entry is moved to the end.
    val updatedRolesContributors = declaration.link_contributorTypes.getOrElse(Seq()).foldLeft(exploitationRoles){
      (acc, updatedContributor) => updatedContributor match {
        // Mode "c" appends the role without checking for an existing entry with the same
        // contributor.
        case c if c.mode.contains("c") => acc :+ c
        // Mode "d" drops every role held by that contributor id, whatever its role type.
        case d if d.mode.contains("d") => acc.filter(a => a.idContributor != d.idContributor)
        // Any other mode, including no mode, replaces all entries with the same contributor id by
        // this update.
        case u =>
          val remaining = if(u.isTemp.getOrElse(false))
            acc.filter(a => a.idContributor != u.idContributor)
          else
            acc.filter(a => a.idContributor != u.idContributor)
          remaining :+ u
      }
    }

    // A missing survey type counts as 1. Type 1 reads real volumes of the year before the survey
    // (survey 2024 gives 2023); any other type uses the survey year itself.
    val yearReal = if(survey.surveyType.getOrElse(1) == 1) survey.year.get - 1 else survey.year.get
    // Passing None as the legal user edition makes the operator's legal representative name None;
    // the returned sequence always has exactly one element.
    val (operatorEdition, operator) = getOperator(exploitation, updatedContributors, survey, None)
    // Takes the single operator entry built by `getOperator` so the legal user can be tied to it.
    val legalUser = getLegalUser(updatedContributors, updatedRolesContributors, operator, operatorEdition.head)
    val variousUsers = getVariousUsers(updatedRolesContributors, updatedContributors)
    val usedInstallations = getDeclarationInstallations(exploitation, declaration, updatedContributors, survey.year.get)
    // Must run after the declared installations are built, because their ids decide which
    // exploitation points are left over.
    val uselessInstallations = getUselessInstallations(usedInstallations, declaration, updatedContributors, exploitation, survey.year.get)

    val installations = usedInstallations ++ uselessInstallations
    // Orders points by INSEE code, city, cadastre and code; Scala's Option ordering puts None
    // before any Some value.
    val installationsSorted = installations.sortBy(b => (b.inseeCityInstallation, b.cityInstallation, b.cadastreInstallation, b.codeInstallation))
    // Joda formats the survey end date as day/month/year text; it stays None when the survey has
    // no end date.
    val endDate = survey.endDate.map(date => date.toString("dd/MM/YYYY"))

    // The sorted points feed both the point list and the real-use summary, so the two agree on
    // which equipment is counted.
    new EditionDeclaration(declaration,
      operator,
      exploitation,
      endDate,
      Some(installationsSorted),
      Some(operatorEdition),
      Some(legalUser),
      Some(variousUsers),
      Some(agriDao.getRealVolumesData(exploitation.idExploitation, yearReal)),
      Some(agriDao.getRealVolumesAntifreeze(exploitation.idExploitation, survey.idSurvey)),
      survey.year,
      Some(getUseRealSummary(declaration, yearReal, installationsSorted)),
      Some(getUseRequestedSummary(declaration)),
      Some(getDeclarationUsagesPrevisionnal(survey.idSurvey, exploitation.idExploitation, survey.year.get)),
      Some(getDeclarationUsagesReal(survey.idSurvey, exploitation.idExploitation, survey.year.get))
    )(sandreCodeDao)
  }

  /**
   * Lists planned uses for the survey, one row per declared point and use. Only use rows not
   * flagged as the current year are read, and only usages flagged as culture or simplified culture
   * count. Counters are those attached to pumps of the point, each active during `year`.
   */
  def getDeclarationUsagesPrevisionnal(idSurvey: Long, idExploitation: Long, year: Int)(implicit c: Connection): Seq[EditionPointUsePrevi] = {
    // `#$year` is written literally into the SQL text, while `$idSurvey` and `$idExploitation` are
    // bound parameters. For year 2024 a situation qualifies if it starts on or before '31/12/2024
    // 23:59:59' and ends on or after '01/01/2024'. A point with several counters gives one row
    // with codes and serials joined by ", ". The GROUP BY lists every non-aggregated column by
    // position. The three trailing nulls fill parser fields this query does not provide. State 1
    // reads 'Utilisé', 2 'Clôturé', 3 'Ajourné', and anything else 'Non utilisé'.
    SQL"""select inst.identifiant                                                  code,
           inst.designation                                                  nom,
           prel.codesandre                                                   numouvrage,
           string_agg(md_counter.code, ', '),
           string_agg(md_counter.noserie, ', '),
           inst.localisation                                                 lieudit,
           c.nom                                                             commune,
           geo.parcelle || ' ' || geo.section                                cadastre,
           case
             when adpp.codeetat = 1 then 'Utilisé'
             when adpp.codeetat = 2 then 'Clôturé'
             when adpp.codeetat = 3 then 'Ajourné'
             else 'Non utilisé' end                                        situation,
           cult.libelle,
           getsandrelabel('USAGES.TYPES_SOLS', apup.typesol::int)            typesol,
           getsandrelabel('USAGES.PROFONDEUR_SOLS', apup.profondeursol::int) profondeursol,
           getsandrelabel('USAGES.TYPES', apup.sollicitation::int)           sollicitation,
           getsandrelabel('IRRIGATION.CATEGORIES', apup.typeirrigation::int) typeirrigation,
           mode_irrig.libelle                                                modeirrigation,
           apup.surface,
           apup.nbrotation,
           apup.volumedemandeannuel,
           apup.volumeetiage,
           apup.commentaires,
           getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement::int) typeprel,
           bv.nom bassinversant,
           null,
           null,
           null
    from agri_declarations_pt_prel adpp
         inner join agri_prel_usages_previ apup on (apup.codeinstallation = adpp.codeinstallation and
                                                    apup.idexploitation = adpp.codeexploitation and
                                                    apup.enqueteid = adpp.enqueteid and
                                                    apup.anneeencours is not true)
         inner join aep_installations inst on (apup.codeinstallation = inst.codeinstallation)
         inner join agri_prel prel on (apup.codeinstallation = prel.codeinstallation)
         left join bassins_versants bv on (prel.codebv = bv.codebv)
         inner join agri_usages au on (apup.idusage = au.idusage and (au.isculture or au.culturesimplifiee))
         inner join agri_cultures cult on (cult.cid = apup.idculture)
         inner join agri_usages_modes_irrigation mode_irrig on (mode_irrig.id = apup.modeirrigation)
         left join mat_divers_situations mds_pump
                   on (mds_pump.typesite = 7 and mds_pump.codesite = apup.codeinstallation and
                       (mds_pump.datesituation is null OR mds_pump.datesituation <= to_timestamp('31/12/#$year 23:59:59', 'DD/MM/YYYY HH24:MI:SS')) AND
                       (mds_pump.datefinsituation is null OR mds_pump.datefinsituation >= to_timestamp('01/01/#$year', 'DD/MM/YYYY')))
         left join mat_divers_situations mds_counter
                   on (mds_counter.typesite = 8 and mds_counter.codesite = mds_pump.id and
                       (mds_counter.datesituation is null OR mds_counter.datesituation <= to_timestamp('31/12/#$year 23:59:59', 'DD/MM/YYYY HH24:MI:SS')) AND
                       (mds_counter.datefinsituation is null OR mds_counter.datefinsituation >= to_timestamp('01/01/#$year', 'DD/MM/YYYY')))
         left join mat_divers md_counter on (md_counter.id = mds_counter.id)
         left join communes c on (c.codecommune = inst.codecommune)
         left join lien_installations_info_geo geo on (geo.codeinstallation = apup.codeinstallation)
    where adpp.enqueteid = $idSurvey and
          adpp.codeexploitation = $idExploitation
    group by 1, 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 order by 1,3;"""
      .as(EditionPointUsePrevi.parser.*)
  }

  /**
   * Lists real uses for `year`, driven by the exploitation's sampling points active in that year
   * and not by the declaration. Current-year use rows are left-joined, so a point with no use
   * still appears with null use columns. Counter codes, types, first and last indexes, index
   * volume and estimated volume are aggregated per point and use.
   */
  def getDeclarationUsagesReal(idSurvey: Long, idExploitation: Long, year: Int)(implicit c: Connection): Seq[EditionPointUseReal] = {
    // Codes, serials and types use `string_agg(distinct ...)`; the index columns are not
    // deduplicated. Index functions receive 31 January and 31 December of `year`; volumes use 31
    // January and 1 December. A chronicle of measure type 1 counts when dated within the year and
    // inside a window. That window starts at the first defined value among counter situation, pump
    // situation, point start and 1 January, and ends at the first defined value among their end
    // dates and 31 December. Here state 2 reads 'Non utilisé' and state 3 'Clôturé', unlike the
    // planned-use query. The five trailing nulls fill parser fields.
    SQL"""select inst.identifiant                                                  code,
           inst.designation                                                  nom,
           prel.codesandre                                                   numouvrage,
           string_agg(distinct md_counter.code, ', ')                        compteursCodes,
           string_agg(distinct md_counter.noserie, ', ')                     compteursNoSerie,
           string_agg(distinct mdt_counter.libelle, ', ')                    compteursTypes,
           string_agg(f_calc_premier_index(md_counter.id, to_timestamp('31/01/#$year', 'DD/MM/YYYY'), 6)::text, ', ')                                                  premierIndex,
           string_agg(f_calc_dernier_index(md_counter.id, to_timestamp('31/12/#$year', 'DD/MM/YYYY'), 4)::text, ', ')                                                  dernierIndex,
           sum(f_calc_volume_reel(md_counter.id,
                                  mc.coefflecture,
                                  to_timestamp('31/01/#$year', 'DD/MM/YYYY'),
                                  6,
                                  to_timestamp('01/12/#$year', 'DD/MM/YYYY'),
                                  4)
           )                                                                 totalVolumeIndex,
           sum(chron.mesure)                                                 totalVolumeEstim,
           inst.localisation                                                 lieudit,
           c.nom                                                             commune,
           geo.parcelle || ' ' || geo.section                                cadastre,
           case
             when aepp.codeetat = 1 then 'Utilisé'
             when aepp.codeetat = 2 then 'Non utilisé'
             when aepp.codeetat = 3 then 'Clôturé'
             else 'Non utilisé' end                                        situation,
           cult.libelle                                                      culture,
           getsandrelabel('USAGES.TYPES_SOLS', apup.typesol::int)            typesol,
           getsandrelabel('USAGES.PROFONDEUR_SOLS', apup.profondeursol::int) profondeursol,
           getsandrelabel('USAGES.TYPES', apup.sollicitation::int)           sollicitation,
           getsandrelabel('IRRIGATION.CATEGORIES', apup.typeirrigation::int) typeirrigation,
           mode_irrig.libelle                                                modeirrigation,
           apup.surface,
           apup.nbrotation,
           apup.volumedemandeannuel,
           apup.volumeetiage,
           apup.commentaires,
           null,
           null,
           null,
           null,
           null
    from agri_exploitations_points_prelevements aepp
         left join agri_prel_usages_previ apup on (aepp.codeinstallation = apup.codeinstallation and
                                                    aepp.codeexploitation = apup.idexploitation and
                                                    apup.enqueteid = $idSurvey and
                                                    apup.anneeencours is true)
         inner join aep_installations inst on (aepp.codeinstallation = inst.codeinstallation)
         left join agri_prel prel on (aepp.codeinstallation = prel.codeinstallation)
         left join agri_usages au on (apup.idusage = au.idusage and (au.isculture or au.culturesimplifiee))
         left join agri_cultures cult on (cult.cid = apup.idculture)
         left join agri_usages_modes_irrigation mode_irrig on (mode_irrig.id = apup.modeirrigation)
         left join mat_divers_situations mds_pump
                    on (mds_pump.typesite = 7 and mds_pump.codesite = aepp.codeinstallation and
                        (mds_pump.datesituation is null OR
                         mds_pump.datesituation <= to_timestamp('31/12/#$year 23:59:59', 'DD/MM/YYYY HH24:MI:SS')) AND
                        (mds_pump.datefinsituation is null OR
                         mds_pump.datefinsituation >= to_timestamp('01/01/#$year', 'DD/MM/YYYY')))
         left join mat_divers_situations mds_counter
                    on (mds_counter.typesite = 8 and mds_counter.codesite = mds_pump.id and
                        (mds_counter.datesituation is null OR
                         mds_counter.datesituation <= to_timestamp('31/12/#$year 23:59:59', 'DD/MM/YYYY HH24:MI:SS')) AND
                        (mds_counter.datefinsituation is null OR
                         mds_counter.datefinsituation >= to_timestamp('01/01/#$year', 'DD/MM/YYYY')))
         left join mat_divers md_counter on (md_counter.id = mds_counter.id)
         left join mat_comptages mc on (mc.codeinstallation = md_counter.id)
         left join mat_divers_types mdt_counter on (mdt_counter.typedivers = md_counter.type)
         left join communes c on (c.codecommune = inst.codecommune)
         left join lien_installations_info_geo geo on (geo.codeinstallation = aepp.codeinstallation)
         left join mat_chroniques chron
                    on ((chron.idmateriel in (mds_pump.id) OR chron.idmateriel in (mds_counter.id)) AND
                        chron.typemesure = 1 AND
                        chron.datemesure >= to_timestamp('01/01/#$year', 'DD/MM/YYYY') AND
                        chron.datemesure <= to_timestamp('31/12/#$year', 'DD/MM/YYYY') AND
                        chron.datemesure >= coalesce(mds_counter.datesituation, coalesce(mds_pump.datesituation, coalesce(aepp.datedebut, to_timestamp('01/01/#$year', 'DD/MM/YYYY')))) AND
                        chron.datemesure <= coalesce(mds_counter.datefinsituation, coalesce(mds_pump.datefinsituation, coalesce(aepp.datefin, to_timestamp('31/12/#$year', 'DD/MM/YYYY')))))
    where aepp.codeexploitation = $idExploitation
      AND (aepp.datedebut is null OR aepp.datedebut <= to_timestamp('31/12/#$year', 'DD/MM/YYYY'))
      AND (aepp.datefin is null OR aepp.datefin >= to_timestamp('01/01/#$year', 'DD/MM/YYYY'))
    group by 1, 2, 3, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
    order by 1, 3;"""
      .as(EditionPointUseReal.parser.*)
  }

  /**
   * Sums counter volumes in m3 over the sampling points the exploitation used in `yearReal`. Each
   * point is queried for the window from 1 January of that year to 1 January of the next (2023
   * gives 2023-01-01 to 2024-01-01). `distinct` drops identical result tuples returned for several
   * points, and a missing volume adds 0. `p.idInstallation.get` throws for a point without an
   * installation id.
   */
  def getDeclarationVolumeReal(idExploitation: Long, yearReal: Int)(implicit c: Connection) = {
    val points = exploitationSamplingPointDao.getSamplingPointsByYearWC(idExploitation, yearReal)
    points.flatMap(p => counterVolumeDao.getCounterVolumeM3ByExploitWC(idExploitation, p.idInstallation.get.toInt, Some(new DateTime(yearReal + "-01-01T00:00:00Z")), Some(new DateTime(yearReal + 1 + "-01-1T00:00:00Z"))))
      .distinct
      .map(_._2.getOrElse(0D))
      .sum
  }

  /**
   * Real-use figures on one row: current uses over all declared installations, and points not in
   * state 2. The indexed volume comes from counter readings of `yearReal`, and the estimated
   * volume is the sum of counter estimates plus pump estimates. Both volumes are formatted with
   * thousands separators.
   */
  def getUseRealSummary(declaration: DeclarationWithLinks, yearReal: Int, installations: Seq[EditionSamplingPoint])(implicit c: Connection): Seq[EditionUseRealSummary] ={
    val nbUsages = Some(declaration.link_declarationInstallation.getOrElse(Seq()).map(inst => inst.link_usagesCurrent.getOrElse(Seq()).length).sum)
    // `contains(2) == false` also counts points whose state code is None.
    val nbPoints = Some(declaration.link_exploitationInstallation.getOrElse(Seq()).count(lei => lei.stateCode.contains(2) == false))

    // Equipment is collected from every point and deduplicated by equality, so one pump listed on
    // two points is added only once.
    val equipments = installations.foldLeft(Seq[EditionEquipment]())((acc, i) => acc ++ i.link_equipments.getOrElse(Seq())).distinct
    val countingEquipments = installations.foldLeft(Seq[EditionCountingEquipment]())((acc, i) => acc ++ i.link_countingEquipments.getOrElse(Seq())).distinct

    val countIndex = getDeclarationVolumeReal(declaration.idExploitation.get, yearReal)
    // With counters estimated at 1000 and 250 and a pump at 400, the estimated volume is 1650;
    // missing estimates count as 0.
    val countVolume = Some(
      countingEquipments.foldLeft(0D)((acc, c) => acc + c.totalEstimatedDb.getOrElse(0D)) +
      equipments.foldLeft(0D)((acc, c) => acc + c.totalVolumeEstimatedDb.getOrElse(0D))
    )

    Seq(EditionUseRealSummary(nbUsages, nbPoints, StringUtil.formatThousandNullableDouble(Some(countIndex)), StringUtil.formatThousandNullableDouble(countVolume)))
  }

  /**
   * Requested-use figures on one row, using the planned uses (`link_usages`) rather than the
   * current ones. Only declared installations in state 1 count as points. The requested volume
   * sums every use's `requestedYearVolume` and skips uses without one: uses of 1000, None and 500
   * give 1500.
   */
  def getUseRequestedSummary(declaration: DeclarationWithLinks): Seq[EditionUseRequestedSummary] ={
    val nbUsages = Some(declaration.link_declarationInstallation.getOrElse(Seq()).map(inst => inst.link_usages.getOrElse(Seq()).length).sum)
    val nbPoints = Some(declaration.link_declarationInstallation.getOrElse(Seq()).count(lei => lei.stateCode.contains(1)))

    val requestedVolume = Some(declaration.link_declarationInstallation.getOrElse(Seq()).flatMap(inst =>
      inst.link_usages.getOrElse(Seq()).flatMap(u => u.requestedYearVolume)
    ).sum)

    Seq(EditionUseRequestedSummary(nbUsages, nbPoints, StringUtil.formatThousandNullableDouble(requestedVolume)))
  }

  /**
   * Resolves the exploitation's operator as both a referential contributor and a display entry. A
   * contributor update of contact type 1 for the same id replaces the stored data. Its type-1 and
   * type-5 codifications and the survey's organization are read with the caller's connection.
   * Returns a one-element display sequence and the stored contributor.
   */
  def getOperator(exploitation: ExploitationWithLinks, updatedContributors: Seq[UpdatedContributorWithLinks], survey: Survey, legalUserEdition: Option[Seq[EditionLegalUser]])(implicit c: Connection)
  : (Seq[EditionUser], ContributorWithLinks) = {
    // `operatorCode.get` and `getWithId(...).get` throw when the exploitation has no operator or
    // the contributor is unknown.
    val operatorCode = exploitation.operatorCode.get.toInt
    val operator = contributorsDao.getWithId(operatorCode).get
    // Only structure type 1 looks up a birthdate, taken from the contact named as the operator's
    // legal representative; other types get None.
    val birthdate = if(operator.structureType.contains(1)) {
      val contact = operator.legalRepresentative.flatMap(lr => contactDao.get(lr.toInt))
      contact.flatMap(_.birthdate)
    } else {
      None
    }

    // A contributor without an id maps to -1, so it never matches an operator code read from the
    // database.
    val updatedOperator = updatedContributors.find(uc => uc.idContributor.map(_.toInt).getOrElse(-1) == operatorCode && uc.contactType.contains(1))
    // `singleOpt` yields None when the operator has no type-1 codification and throws when it has
    // several.
    val pacage = SQL("select codification from intervenants_codifications where typecodification = 1 and codeintervenant = {operatorCode}").on("operatorCode" -> operatorCode)
      .as(scalar[String].singleOpt)
    val interlocutorAE = SQL("select codification from intervenants_codifications where typecodification = 5 and codeintervenant = {operatorCode}").on("operatorCode" -> operatorCode)
      .as(scalar[String].singleOpt)
    // Reads the organization as a contributor whose id is the survey's `contributorId`; None when
    // no row matches.
    val organization = SQL("select * from intervenants where codeintervenant = {idOrganization}")
      .on("idOrganization" -> survey.contributorId).as(Contributor.parser.singleOpt)
    // None when no legal user is passed, the first entry's name when the list has entries, and an
    // empty string for an empty list.
    val legalRepName = legalUserEdition match {
      case None => None
      case Some(legalRep) =>
        if (legalRep.nonEmpty) {
          legalRep.head.nameLegalUser
        } else {
          Some("")
        }
    }

    // Updated operator data takes precedence. That constructor receives the stored contributor's
    // `sandre` value, while the stored branch receives the type-1 codification instead.
    val op = if(updatedOperator.isDefined) {
      new EditionUser(updatedOperator.get, birthdate, operator.sandre, interlocutorAE, organization, legalRepName)(cityDao)
    } else{
      new EditionUser(operator, pacage, birthdate, interlocutorAE, organization, legalRepName)(cityDao)
    }
    (Seq(op), operator)
  }

  /**
   * Finds the legal user among the merged roles as the first role with contributor type -1 and
   * builds exactly one entry, linked to the operator's display entry. The data source depends on
   * the role: a temporary contributor created in the declaration, a referential contact possibly
   * overridden by a contact-type-2 update, or, with no such role, the operator's legal
   * representative.
   */
  def getLegalUser(updatedContributors: Seq[UpdatedContributorWithLinks], updatedRolesContacts: Seq[UpdatedContributorType], operator: ContributorWithLinks, operatorEdition: EditionUser): Seq[EditionLegalUser] = {
    val legalUserEdition = updatedRolesContacts.find(u => u.contributorType == -1) match {
      // A temporary role id refers to `idContributorTemp` of a contributor created during the
      // declaration; `.get` throws when no such contact-type-2 contributor exists.
      case Some(lu) if lu.isTemp.getOrElse(false) =>
        val contributor = updatedContributors.find(uc => uc.idContributorTemp.contains(lu.idContributor.getOrElse(-1)) && uc.contactType.contains(2))
        Seq(new EditionLegalUser(contributor.get))
      // A persisted role is read from the contacts table (`.get` throws if absent) and replaced by
      // its contact-type-2 update when one exists, keeping civility (-1 if none) and birthdate
      // from the stored contact.
      case Some(lu) =>
        val contact = contactDao.get(lu.idContributor.map(_.toInt).get).get
        updatedContributors.find(uc => uc.idContributor.map(_.toInt).contains(contact.id) && uc.contactType.contains(2)) match {
          case Some(uc) =>
            val editionLegalUser = EditionLegalUser.toEditionLegalUser(uc, contact.civility.getOrElse(-1), contact.birthdate)
            Seq(editionLegalUser)
          case _ => Seq(new EditionLegalUser(contact))
        }
      // Without a legal-user role, the operator's legal representative is used through the same
      // contact-then-update lookup; with no representative the result is empty.
      case _ =>
        if(operator.legalRepresentative.isDefined){
          val contact = contactDao.get(operator.legalRepresentative.map(_.toInt).getOrElse(-1)).get
          updatedContributors.find(uc => uc.idContributor.map(_.toInt).contains(contact.id) && uc.contactType.contains(2)) match {
            case Some(uc) =>
              val editionLegalUser = EditionLegalUser.toEditionLegalUser(uc, contact.civility.getOrElse(-1), contact.birthdate)
              Seq(editionLegalUser)
            case _ => Seq(new EditionLegalUser(contact))
          }
        } else Seq()
    }
    // Either way one entry is returned: the resolved legal user combined with the operator entry,
    // or an empty placeholder.
    if(legalUserEdition.nonEmpty){
      Seq(new EditionLegalUser(legalUserEdition.headOption.getOrElse(EditionLegalUser()), operatorEdition))
    }
    else{
      Seq(EditionLegalUser())
    }
  }

  /**
   * Builds one entry for each merged role whose type is not -1, so the legal-user role is left
   * out. Temporary roles come from the declaration's created contributors, and persisted ones from
   * contacts overridden by contact-type-2 updates. An empty result becomes a single placeholder.
   */
  def getVariousUsers(updatedRolesContacts: Seq[UpdatedContributorType], updatedContributors: Seq[UpdatedContributorWithLinks]): Seq[EditionVariousUser] = {
    val variousUsers = updatedRolesContacts.filter(urc => urc.contributorType != -1).map {
      case urc if urc.isTemp.getOrElse(false) =>
        // `.get` throws when a temporary role has no created contributor with that temporary id
        // and contact type 2.
        val contributor = updatedContributors.find(uc => uc.idContributorTemp.contains(urc.idContributor.getOrElse(-1)) && uc.contactType.contains(2)).get
        new EditionVariousUser(contributor, urc.contributorType)
      case urc =>
        // An id-less role looks up contact -1; `contact.get` below throws when the contact is
        // missing.
        val contact = contactDao.get(urc.idContributor.map(_.toInt).getOrElse(-1))
        updatedContributors.find(uc => uc.idContributor.map(_.toInt).contains(contact.get.id) && uc.contactType.contains(2)) match {
          case Some(updatedContact) =>
            new EditionVariousUser(updatedContact, contact, urc.contributorType)
          case _ => new EditionVariousUser(contact.get, urc.contributorType)
        }
    }
    if (variousUsers.isEmpty) Seq(new EditionVariousUser()) else variousUsers
  }

  /**
   * Builds a sampling point for each declared installation in state 1, keeping declaration order.
   * Pump and counter updates are read once per survey and exploitation and shared by all points.
   * Each point reads its installation, first sample record, labels, management units, casings,
   * tanks, material updates and equipment.
   */
  def getDeclarationInstallations(exploitation: ExploitationWithLinks, declarationWithLinks: DeclarationWithLinks, updatedContributors: Seq[UpdatedContributorWithLinks], year: Int)(implicit c: Connection): Seq[EditionSamplingPoint] ={
    val updatedPumps = updatedPumpDao.getUpdatedPumps(declarationWithLinks.idSurvey.get, exploitation.idExploitation)
    val updatedCounters = updatedCounterDao.getUpdatedCounters(declarationWithLinks.idSurvey.get, exploitation.idExploitation)

    // A missing state code becomes -10, so only state 1 is kept.
    declarationWithLinks.link_declarationInstallation.getOrElse(Seq())
      .filter(i => i.stateCode.getOrElse(-10) == 1)
      .map(declarationInstallation => {
        // `.get` throws when the declared installation no longer exists.
        val currentInstallation = installationDao.getWithLinks(declarationInstallation.idInstallation.toInt).get
        val sampleDetailsAll = installationSampleDao.getSamples(declarationInstallation.idInstallation)
        // Only the first sample record feeds the labels below; later ones are ignored.
        val sampleDetails = sampleDetailsAll.headOption

        // Cadastre text comes from the first geographic link: parcel "123" and section "AB" give
        // "123 AB", and no link gives " ".
        val (parcel, section) = if (currentInstallation.link_geo.exists(_.nonEmpty)){
          val infoGeo = currentInstallation.link_geo.get.head
          (infoGeo.parcel.getOrElse(""), infoGeo.section.getOrElse(""))
        } else ("", "")

        // Every sample-derived label is None when the installation has no sample record; the
        // sandre code of the sample becomes the agency codification.
        val (watershed, aquifer, dbLisa, dbSandreCodeLisa, codificationAE, nbSharedPoint, sharedLabel) = sampleDetails match {
          case Some(s) =>
            val watershed = if (s.bvCode.isDefined){
              SQL("select nom from bassins_versants where codebv = {codeBV}").on("codeBV" -> s.bvCode.get).as(scalar[String].singleOpt)
            } else None

            // The aquifer label needs both a real installation id (not -1) and an accompanying
            // aquifer code.
            val aquifer = if (s.idInstallation != -1 && s.accompanyingAquiferCode.isDefined) {
              SQL("select libelle from aquiferes where codeaquifere = {aquifereCode}").on("aquifereCode" -> s.accompanyingAquiferCode.get).as(scalar[String].singleOpt)
            } else None

            // Two lookups on the same hydrogeological entity: the display label "code - name" and
            // the bare code.
            val dbLisa = if (s.lisaDbCode.isDefined){
              SQL("select code_sandre || ' - ' || nom from entites_hydrogeologiques where codeentitehydro = {codeLisa}").on("codeLisa" -> s.lisaDbCode.get).as(scalar[String].singleOpt)
            } else None

            val dbSandreCodeLisa = if (s.lisaDbCode.isDefined){
              SQL("select code_sandre from entites_hydrogeologiques where codeentitehydro = {codeLisa}").on("codeLisa" -> s.lisaDbCode.get).as(scalar[String].singleOpt)
            } else None

            // The shared-point count and label are computed for this installation, year and
            // exploitation and wrapped in Some only when the sample has a real id.
            val (nbSharedPoint, sharedLabel) = if (s.idInstallation != -1) {
              val r = EditionUtil.getNbSharedExploitationForPoint(s.idInstallation, year, exploitation.idExploitation)
              (Some(r._1), Some(r._2))
            } else (None, None)

            (watershed, aquifer, dbLisa, dbSandreCodeLisa, s.sandreCode, nbSharedPoint, sharedLabel)
          case _ =>
            (None, None, None, None, None, None, None)
        }

        // A missing management code looks up unit -1. The unit is shown as "id - name" only when
        // both are non-empty, otherwise None.
        val managementUnit = managementUnitsDao.getManagementUnitWC(currentInstallation.managementCode.map(_.toInt).getOrElse(-1))
        val subManagementUnit = managementUnitsDao.getManagementUnitWC(currentInstallation.subManagementCode.map(_.toInt).getOrElse(-1))

        val installationCasings = sampleCasingDao.getInstallationCasingsWC(declarationInstallation.idInstallation)
        val installationTanks = sampleTankDao.getInstallationTanksWC(declarationInstallation.idInstallation)
        val updatedMaterials = updatedMaterialDao.getUpdatedMaterialsWC(declarationInstallation.idSurvey, declarationInstallation.idExploitation, declarationInstallation.idInstallation)
        // Equipment gets this point's watershed and cadastre text together with the survey-wide
        // pump and counter updates.
        val (equipments, countingEquipments) = getEquipments(declarationInstallation.idInstallation, updatedMaterials, updatedPumps, updatedCounters, declarationWithLinks, watershed, Some(parcel + " " + section), currentInstallation, sampleDetails, exploitation)

        // `.get` on the casing, tank and use links throws when the declared installation lacks any
        // of them. Current uses come before equipment, and planned uses are the last argument.
        new EditionSamplingPoint(
          declarationInstallation,
          currentInstallation,
          sampleDetails,
          declarationWithLinks,
          Some(parcel + " " + section),
          watershed,
          aquifer,
          None,
          if (managementUnit.isDefined && managementUnit.get.id.getOrElse("") != "" && managementUnit.get.name.getOrElse("") != "") Some(managementUnit.get.id.get+" - "+managementUnit.get.name.get) else None,
          if (subManagementUnit.isDefined && subManagementUnit.get.id.getOrElse("") != "" && subManagementUnit.get.name.getOrElse("") != "") Some(subManagementUnit.get.id.get+" - "+subManagementUnit.get.name.get) else None,
          dbLisa,
          dbSandreCodeLisa,
          codificationAE,
          nbSharedPoint,
          sharedLabel,
          Some(getOwner(currentInstallation.ownerCode, updatedContributors, declarationInstallation.idInstallation.toInt, declarationInstallation.idSurvey)),
          Some(getSamplingWorks(declarationInstallation.link_sampleCasings.get, installationCasings)),
          Some(getWaterStorages(declarationInstallation.link_sampleTanks.get, installationTanks)),
          Some(getUsages(declarationInstallation.link_usagesCurrent.get)),
          Some(equipments),
          Some(countingEquipments),
          Some(getUsages(declarationInstallation.link_usages.get))
        )
      })
  }

  /**
   * Builds sampling points for the exploitation's points that are neither among the declared
   * points in state 1 nor declared as abandoned (state 2). They go through the same lookups as
   * declared ones, with no declared casings, tanks, pump updates or counter updates. Current uses
   * come from the point's declaration entry when one exists, and planned uses are empty.
   */
  def getUselessInstallations(usedInstallations: Seq[EditionSamplingPoint], declarationWithLinks: DeclarationWithLinks, updatedContributors: Seq[UpdatedContributorWithLinks], exploitation: ExploitationWithLinks, year: Int)(implicit c: Connection): Seq[EditionSamplingPoint] = {

    // Declared installations in state 2 are dropped from the list of leftover points.
    val listeAbandonedInstallation = declarationWithLinks.link_declarationInstallation.getOrElse(Seq()).filter(di => di.stateCode.getOrElse(-10) == 2)
    val uselessInstallation = declarationWithLinks.link_exploitationInstallation match {
      case Some(ls) =>
        if(listeAbandonedInstallation.nonEmpty)
          // A point is kept when its id matches no used point and no abandoned one; a point
          // without an id is compared using -10.
          ls.filter(s => !usedInstallations.exists(ui => ui.idInstallation == s.idInstallation) && !listeAbandonedInstallation.exists(lai => lai.idInstallation == s.idInstallation.getOrElse(-10)))
        else
          // With no abandoned installations, only the used-point exclusion applies.
          ls.filter(s => !usedInstallations.exists(ui => ui.idInstallation == s.idInstallation))
      case None => Seq()
    }

    uselessInstallation.map(ui => {
      // A point without an installation id is looked up as -1, and `getWithLinksWC(-1).get` then
      // throws unless such a row exists.
      val idInstallation = ui.idInstallation match{
        case Some(id) => id.toInt
        case None => -1
      }

      val currentInstallation = installationDao.getWithLinksWC(idInstallation).get
      val sampleDetailsAll = installationSampleDao.getSamplesWC(idInstallation)
      val sampleDetails = if(sampleDetailsAll.nonEmpty) sampleDetailsAll.headOption else None

      val (parcel, section) = if (currentInstallation.link_geo.exists(_.nonEmpty)){
        val infoGeo = currentInstallation.link_geo.get.head
        (infoGeo.parcel.getOrElse(""), infoGeo.section.getOrElse(""))
      } else ("", "")

      val (watershed, aquifer, dbLisa, dbSandreCodeLisa, codificationAE, nbSharedPoint, sharedLabel) = sampleDetails match {
        case Some(s) =>
          val watershed = if (s.bvCode.isDefined){
            SQL("select nom from bassins_versants where codebv = {codeBV}").on("codeBV" -> s.bvCode.get).as(scalar[String].singleOpt)
          } else None

          val aquifer = if (s.idInstallation != -1 && s.accompanyingAquiferCode.isDefined) {
            SQL("select libelle from aquiferes where codeaquifere = {aquifereCode}").on("aquifereCode" -> s.accompanyingAquiferCode.get).as(scalar[String].singleOpt)
          } else None

          val dbLisa = if (s.lisaDbCode.isDefined){
            SQL("select code_sandre || ' - ' || nom from entites_hydrogeologiques where codeentitehydro = {codeLisa}").on("codeLisa" -> s.lisaDbCode.get).as(scalar[String].singleOpt)
          } else None

          val dbSandreCodeLisa = if (s.lisaDbCode.isDefined){
            SQL("select code_sandre from entites_hydrogeologiques where codeentitehydro = {codeLisa}").on("codeLisa" -> s.lisaDbCode.get).as(scalar[String].singleOpt)
          } else None

          val (nbSharedPoint, sharedLabel) = if (s.idInstallation != -1) {
            val r = EditionUtil.getNbSharedExploitationForPoint(s.idInstallation, year, exploitation.idExploitation)
            (Some(r._1), Some(r._2))
          } else (None, None)

          (watershed, aquifer, dbLisa, dbSandreCodeLisa, s.sandreCode, nbSharedPoint, sharedLabel)
        case _ =>
          (None, None, None, None, None, None, None)
      }

      val managementUnit = managementUnitsDao.getManagementUnitWC(currentInstallation.managementCode.map(_.toInt).getOrElse(-1))
      val subManagementUnit = managementUnitsDao.getManagementUnitWC(currentInstallation.subManagementCode.map(_.toInt).getOrElse(-1))

      val installationCasings = sampleCasingDao.getInstallationCasingsWC(idInstallation)
      val installationTanks = sampleTankDao.getInstallationTanksWC(idInstallation)
      // A declaration without a survey id looks material updates up under survey -1.
      val updatedMaterials = updatedMaterialDao.getUpdatedMaterialsWC(declarationWithLinks.idSurvey.getOrElse(-1), ui.idExploitation, idInstallation)
      // Material updates still add or remove pumps and counters, but with empty pump and counter
      // updates every equipment entry is built from stored data.
      val (equipments, countingEquipments) = getEquipments(ui.idInstallation.getOrElse(-1), updatedMaterials, Seq(), Seq(), declarationWithLinks, watershed, Some(parcel + " " + section), currentInstallation, sampleDetails, exploitation)
      // A declaration entry in a state other than 1 or 2 supplies the point's current uses;
      // `link_usagesCurrent.get` throws if that entry has none.
      val correspondingDeclaration = declarationWithLinks.link_declarationInstallation.getOrElse(Seq()).find(ldi => ldi.idInstallation == idInstallation)
      val uses = if(correspondingDeclaration.isDefined) getUsages(correspondingDeclaration.get.link_usagesCurrent.get) else Seq()

      // This constructor receives the exploitation and installation ids directly because there is
      // no declared installation to read them from.
      new EditionSamplingPoint(
        Some(ui.idExploitation),
        ui.idInstallation,
        currentInstallation,
        sampleDetails,
        declarationWithLinks,
        Some(parcel + " " + section),
        watershed,
        aquifer,
        None,
        if (managementUnit.isDefined && managementUnit.get.id.getOrElse("") != "" && managementUnit.get.name.getOrElse("") != "") Some(managementUnit.get.id.get+" - "+managementUnit.get.name.get) else None,
        if (subManagementUnit.isDefined && subManagementUnit.get.id.getOrElse("") != "" && subManagementUnit.get.name.getOrElse("") != "") Some(subManagementUnit.get.id.get+" - "+subManagementUnit.get.name.get) else None,
        dbLisa,
        dbSandreCodeLisa,
        codificationAE,
        nbSharedPoint,
        sharedLabel,
        Some(getOwner(currentInstallation.ownerCode, updatedContributors, idInstallation, declarationWithLinks.idSurvey.get)),
        Some(getSamplingWorks(Seq(), installationCasings)),
        Some(getWaterStorages(Seq(), installationTanks)),
        Some(uses),
        Some(equipments),
        Some(countingEquipments),
        Some(getUsages(Seq()))
      )
    })
  }

  /**
   * Builds one entry for each stored casing, merged with a declared casing of the same
   * installation when there is one. A casing matches on installation id only, so every casing of
   * an installation takes the first declared casing found. No stored casing gives one empty
   * placeholder.
   */
  def getSamplingWorks(updatedSamples: Seq[DeclarationCasing], sampleCasings: Seq[SampleCasing]): Seq[EditionSamplingWork] = {
    val samplingWorks = sampleCasings.map(sc => {
      updatedSamples.find(us => us.idInstallation == sc.idInstallation) match{
        case Some(updatedSampleWork) => new EditionSamplingWork(updatedSampleWork, sc)
        case None => new EditionSamplingWork(sc)
      }
    })
    if (samplingWorks.isEmpty) Seq(new EditionSamplingWork()) else samplingWorks
  }

  /**
   * Builds one entry for each stored tank, replaced by the declared tank with the same
   * installation and tank id when one exists. `idTank.get` throws if either side has no tank id.
   * No stored tank gives one empty placeholder.
   */
  def getWaterStorages(updatedTanks: Seq[DeclarationTankWithLinks], waterStorages: Seq[SampleTankWithLinks]): Seq[EditionWaterStorage] = {
    val sampleWaterStorages = waterStorages.map(ws => {
      val updatedWaterStorage = updatedTanks.find(us => us.idInstallation == ws.idInstallation && us.idTank.get == ws.idTank.get)
      if(updatedWaterStorage.isDefined) {
        val u = updatedWaterStorage.get
        // When the declared tank has no periods, the stored tank's periods are copied and given
        // the declaration's survey id, so the merged tank keeps its filling periods.
        val linkPeriodes = u.link_periodes.getOrElse(Seq())
        val linkPeriodesUpdated = if(linkPeriodes.isEmpty) ws.link_periodes.getOrElse(Seq()).map(p => {
          DeclarationSampleTankPeriode(p.idTank, u.idSurvey, p.idPeriode, p.idNbPeriode, p.updateLogin, p.updateDate)}
        ) else linkPeriodes
        // Every field except the periods comes from the declared tank; the stored tank supplies
        // only its row id to the display entry.
        val mergedTank = DeclarationTankWithLinks(u.idSurvey, u.idExploitation, u.idInstallation, u.capacity, u.fillingMode, u.fillingType, u.recoveryFlow, u.sharedRetention, u.usedPercentage, u.idTank, u.comment, u.fillingPeriod, u.reserveFlow, u.tankType, Some(linkPeriodesUpdated))
        new EditionWaterStorage(mergedTank, ws.id)(sandreCodeDao, agriTankDao)
      } else{
        new EditionWaterStorage(ws)(sandreCodeDao, agriTankDao)
      }
    })
    if(sampleWaterStorages.isEmpty) Seq(new EditionWaterStorage()) else sampleWaterStorages
  }

  /**
   * Splits uses by their referential usage. Category 1 uses flagged as culture become irrigated
   * uses, other category 1 uses become other uses, and uses of any other category become various
   * uses. Each group gets a total and the three totals are added. An empty group is shown as one
   * placeholder. Both `find(...).get` and `isCulture.get` throw for a usage missing from the
   * referential or lacking the culture flag.
   */
  def getUsages(installationUsages: Seq[InstallationUsageProvisionalWithLinks]): Seq[EditionUse] = {
    // All usages are reloaded on every call, once per sampling point.
    val usages = usageDao.getAll
    val (firstCategory, secondCategory) = installationUsages.partition(iu => usages.find(u => u.idUsage == iu.idUsage).get.category.getOrElse(-1) == 1)
    val (isCulture, isNotCulture) = firstCategory.partition(iu => usages.find(u => u.idUsage == iu.idUsage).get.isCulture.get)

    val irrigatedUsages = if(isCulture.isEmpty) Seq(new EditionIrrigatedUse()) else
      isCulture.map(u => new EditionIrrigatedUse(u)(sandreCodeDao, culturesDao, typeIrrigationDao))

    // Only entries with a requested volume count, and each is truncated to Int: 1200.7 and 300
    // give 1500.
    val totalIrrigatedUsages = irrigatedUsages.filter(iu => iu.requestedVolume.isDefined)
      .map(iu => iu.requestedVolumeDb.map(_.toInt).getOrElse(0)).sum

    val otherUsages = if(isNotCulture.isEmpty) Seq(new EditionOtherUse()) else
      isNotCulture.map(u => new EditionOtherUse(u, getPeriodes(u.link_periodes.get))(usageDao))

    val totalOtherUsages = otherUsages.filter(iu => iu.requestedVolume.isDefined)
      .map(iu => iu.requestedVolumeDb.map(_.toInt).getOrElse(0)).sum

    val variousUsages = if(secondCategory.isEmpty) Seq(new EditionVariousUse()) else
      secondCategory.map(u => new EditionVariousUse(u, getPeriodes(u.link_periodes.get))(usageDao))

    val totalVariousUsages = variousUsages.filter(iu => iu.requestedVolume.isDefined)
      .map(iu => iu.requestedVolumeDb.map(_.toInt).getOrElse(0)).sum

    // Placeholder entries have no requested volume, so an empty group adds 0 to the grand total.
    val totalAllUsages = totalIrrigatedUsages + totalOtherUsages + totalVariousUsages

    // Always one entry holding the three groups and the four totals.
    Seq(new EditionUse(irrigatedUsages, totalIrrigatedUsages, otherUsages, totalOtherUsages, variousUsages, totalVariousUsages, totalAllUsages))
  }

  /**
   * Turns use periods into labels joined by ", ". Period 1 is labelled through the
   * "USAGES.PERIODES" code 1. Period 2 is labelled through "USAGES.PERIODES_DETAILS" using
   * `idNbPeriode`. Any other value gives an empty label. Periods [1, 2 with detail 3] give the two
   * labels separated by ", ", and no periods give "".
   */
  def getPeriodes(periodes: Seq[UsageProvisionalPeriode]): String = {
    periodes.map(p => {
      if (p.idPeriode.getOrElse(-1) == 1) {
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.PERIODES", p.idPeriode.map(_.toInt).getOrElse(-1)))
      } else if (p.idPeriode.getOrElse(-1) == 2) {
        EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.PERIODES_DETAILS", p.idNbPeriode.map(_.toInt).getOrElse(-1)))
      } else ""
    }).mkString(", ")
  }

  /**
   * Resolves the owners of one installation for one survey. With no owner update rows, the stored
   * owner contact or a placeholder is used. With one row that is not deleted, that row alone
   * decides the result. With several rows, each row is replayed over the stored owner in query
   * order.
   */
  def getOwner(idOwner: Option[Int], updatedContributors: Seq[UpdatedContributorWithLinks], idInstallation: Long, idSurvey: Long)(implicit c: Connection): Seq[EditionOwner] = {
    val instMajs = SQL("select * from agri_declarations_intervenants_installations_maj where codeinstallation = {idInstallation} and enqueteid={idSurvey}").on(
      "idInstallation" -> idInstallation,
      "idSurvey" -> idSurvey
    ).as(UpdatedContributorInstallation.parser.*)
    // `contactDao.get(id).get` throws when the stored owner id has no contact.
    val ownerContact = idOwner.map(id => contactDao.get(id).get)
    if (instMajs.nonEmpty) {
      val owner = Seq(ownerContact.map(contact => new EditionOwner(contact)(sandreCodeDao, cityDao)).getOrElse(new EditionOwner()))
      // A row without a mode counts as an update, so only rows in mode "d" are removed.
      val instMajsWithoutDeleted = instMajs.filter(maj => maj.mode.getOrElse("u") != "d")
      if (instMajsWithoutDeleted.isEmpty) {
        // Every update row deletes an owner, so only a placeholder remains.
        Seq(new EditionOwner())
      } else {
        // A single remaining row replaces the stored owner entirely, whatever else the
        // installation had.
        if (instMajsWithoutDeleted.length == 1) {
          val link = instMajsWithoutDeleted.head
          link match {
            // A created row's id is a temporary id, found among the contributors created during
            // the declaration; otherwise a placeholder is used.
            case l if l.mode.contains("c") =>
              val updatedContact = updatedContributors.find(uc => uc.idContributorTemp == link.idContributor)
              if (updatedContact.isDefined) {
                Seq(new EditionOwner(updatedContact.get))
              }
              else {
                Seq(new EditionOwner())
              }
            // An updated row merges the referential contact with its contributor update when both
            // exist, uses whichever one exists otherwise, and falls back to a placeholder.
            // `idContributor.get` throws if the row has no contributor id.
            case l if l.mode.contains("u") =>
              val contact = contactDao.get(link.idContributor.get.toInt)
              val updatedContact = updatedContributors.find(uc => uc.idContributor == link.idContributor)
              (contact, updatedContact) match {
                case (Some(c), Some(uc)) => Seq(new EditionOwner(uc, c)(sandreCodeDao, cityDao))
                case (Some(c), None) => Seq(new EditionOwner(c)(sandreCodeDao, cityDao))
                case (None, Some(uc)) => Seq(new EditionOwner(uc))
                case _ => Seq(new EditionOwner())
              }
            // Rows with no "c" or "u" mode are checked for a temporary id before the persisted-id
            // path below.
            case l if l.isTemp.getOrElse(false) =>
              val updatedContact = updatedContributors.find(uc => uc.idContributorTemp == link.idContributor)
              if (updatedContact.isDefined) {
                Seq(new EditionOwner(updatedContact.get))
              }
              else {
                Seq(new EditionOwner())
              }
            case _ =>
              val contact = contactDao.get(link.idContributor.get.toInt)
              val updatedContact = updatedContributors.find(uc => uc.idContributor == link.idContributor)
              (contact, updatedContact) match {
                case (Some(c), Some(uc)) => Seq(new EditionOwner(uc, c)(sandreCodeDao, cityDao))
                case (Some(c), None) => Seq(new EditionOwner(c)(sandreCodeDao, cityDao))
                case (None, Some(uc)) => Seq(new EditionOwner(uc))
                case _ => Seq(new EditionOwner())
              }
          }
        } else {
          // Replays every row over the stored owner, deleted ones included. "d" removes the owner
          // with that id. "c" appends the created contributor when found. Other rows look the
          // contributor up by temporary or persisted id, drop the matching owner and append the
          // new one. A row whose contributor is not found leaves the list unchanged.
          val updatedOwner = instMajs.foldLeft(owner)((acc, maj) => {
            if (maj.mode.contains("d")) {
              acc.filter(c => c.idOwner != maj.idContributor)
            } else if (maj.mode.contains("c")) {
              val newOwner = updatedContributors.find(uc => uc.idContributorTemp == maj.idContributor)
              if (newOwner.isDefined)
                acc :+ new EditionOwner(newOwner.get)
              else acc
            } else {
              val newOwner = if(maj.isTemp.getOrElse(false)){
                updatedContributors.find(uc => uc.idContributorTemp == maj.idContributor)
              } else{
                updatedContributors.find(uc => uc.idContributor == maj.idContributor)
              }
              val remaining = if (newOwner.isDefined)
                acc.filter(c => c.idOwner != newOwner.get.idContributorTemp.map(_.toInt).getOrElse(newOwner.get.idContributor.map(_.toInt)))
              else acc
              if (newOwner.isDefined)
                remaining :+ new EditionOwner(newOwner.get)
              else acc
            }
          })
          // Deleting every owner gives one placeholder.
          if (updatedOwner.isEmpty) {
            Seq(new EditionOwner())
          }
          else {
            updatedOwner
          }
        }
      }
    } else{
      // No update rows: show the stored owner when known, otherwise a placeholder.
      if(ownerContact.isDefined){
        Seq(new EditionOwner(ownerContact.get)(sandreCodeDao, cityDao))
      }
      else{
        Seq(new EditionOwner())
      }
    }
  }

  /**
   * Returns the pumps and counters of one installation for the survey year, each pump paired with
   * its counter. Stored pump situations (site type 7) are corrected by material updates without an
   * attachment. Counters are situations of site type 8 on those pumps, corrected by updates that
   * carry the pump as their attachment. Pumps and counters are read from `mat_divers` only when
   * unmanaged, managed by the operator or shared. Chronicles from the declaration are filtered to
   * the exploitation's link dates, and sharing counts and assignment rates are added to each
   * entry.
   */
  def getEquipments(idInstallation: Long, updatedMaterials: Seq[UpdatedMaterial], updatedPumps: Seq[UpdatedPump], updatedCounters: Seq[UpdatedCounter], declarationWithLinks: DeclarationWithLinks, watershed: Option[String], cadastre: Option[String], installation: InstallationWithLinks, sample: Option[InstallationSample], exploitation: ExploitationWithLinks)(implicit c: Connection): (Seq[EditionEquipment], Seq[EditionCountingEquipment]) = {
    // Only "c" and other non-"u" modes remain after the filter, so the second half of the
    // partition holds deletions.
    val (addedPumps, deletedPumps) = updatedMaterials.filter(um => um.idMatAttachment.isEmpty && !um.mode.contains("u"))
      .partition(um => um.mode.contains("c"))
    // `.get` throws when the exploitation has no sampling link for this installation, or when a
    // link has no installation id.
    val linkPoint = exploitation.link_samplings.getOrElse(Seq()).find(l => l.idInstallation.get == idInstallation).get

    val parser = int(1) ~ int(2)

    // The year comes from the survey itself, not from the caller; `single` throws if the survey is
    // missing.
    val year = SQL"SELECT annee FROM agri_enquetes WHERE id=${declarationWithLinks.idSurvey.get}".as(scalar[Int].single)
    //get all equipments of installation for the current year
    val pumpsIds = SQL"""SELECT distinct id
        FROM mat_divers_situations mds WHERE mds.typesite = 7 AND codesite = $idInstallation
        AND ((mds.datesituation is null OR mds.datesituation <= '31/12/#$year 23:59:59') AND (mds.datefinsituation is null OR mds.datefinsituation >= '01/01/#$year'))
        AND mds.codesite in (
          SELECT codeinstallation FROM agri_exploitations_points_prelevements WHERE codeexploitation = ${declarationWithLinks.idExploitation.get} AND
          ((datedebut is null OR datedebut <= '31/12/#$year 23:59:59') AND
          (datefin is null OR datefin >= '01/01/#$year'))
        )""".as(scalar[Int].*)

    //getIds (those already linked and not deleted) will be used to get data
    val filteredPumpsIds = pumpsIds.filter(
      ei => deletedPumps.exists(dp => dp.idMat.map(_.toInt).getOrElse(-1) == ei) == false
    ) ++ addedPumps.map(ap => ap.idMat.map(_.toInt).getOrElse(-1))

    //get counters linked to the remaining pumps, valid for the current year
    val countersIds = if(filteredPumpsIds.nonEmpty) {
      // `$filteredPumpsIds` expands into an IN list. Counters must still be active on 31 December
      // of the year, while pumps only need to be active on 1 January. Each row becomes (counter
      // id, pump id).
      SQL"""SELECT distinct id, codesite
          FROM mat_divers_situations mds WHERE mds.codesite in ($filteredPumpsIds) AND mds.typesite = 8
          AND ((mds.datesituation is null OR mds.datesituation <= '31/12/#$year 23:59:59') AND (mds.datefinsituation is null OR mds.datefinsituation >= '31/12/#$year'))"""
        .as(parser.*).map { case idCounter ~ idSite => (idCounter -> idSite) }
    } else Seq()

    //get all equipments ids (which are in mat_divers) and not deleted
    val equipmentIds = pumpsIds
      .filter(ei => deletedPumps.exists(dp => dp.idMat.map(_.toInt).getOrElse(-1) == ei) == false)
      .++(addedPumps.map(ap => ap.idMat.map(_.toInt).getOrElse(-1))).distinct

    //get equipments informations from mat_divers
    val equipmentsVariousMat: Seq[VariousMateriel] = if (equipmentIds.nonEmpty) {
      // Only material that is unmanaged, managed by the exploitation's operator or shared is read,
      // so a pump id can survive filtering yet have no material row.
      SQL("select distinct * from mat_divers where id in ({ids}) and (codegestionnaire is null or codegestionnaire={codeGestionnaire} or partage is true)")
        .on("ids" -> equipmentIds, "codeGestionnaire" -> exploitation.operatorCode.get)
        .as(VariousMateriel.parser.*)
    } else Seq()

    // Pump details are read only for pumps that passed the manager filter.
    val equipmentsPumpDetails = if (equipmentsVariousMat.nonEmpty) {
      val matIds = equipmentsVariousMat.map(v => v.id)
      //get pumps details informations if exists
      SQL("select * from mat_pompes where id in ({ids})")
        .on("ids" -> matIds)
        .as(Pump.parser.*)
    } else Seq()

    //CountingEquipment
    val (addedCounters, deletedCounters) = updatedMaterials.filter(um => um.idMatAttachment.isDefined && !um.mode.contains("u"))
      .partition(um => um.mode.contains("c"))

    // Opens a second transaction on a new connection from the pool; its result is (pump/counter
    // pairs, counter material rows, counter detail rows). With no pump ids everything is empty.
    val (mapIdPumpsIdCounts, counterVariousMat, equipmentsCountingDetailedInfos) = database.withTransaction { implicit c =>
      if (equipmentIds.nonEmpty) {
        // Pairs are flipped to (pump, counter). Deletions are matched on the counter id, and each
        // added counter is paired with its attachment pump. `.get` throws on a deletion or
        // addition missing those ids.
        val mapUpdatedCounterIds: Seq[(Int, Int)] = countersIds.map(cI => (cI._2, cI._1))
          .filter(ei => deletedCounters.exists(dp => dp.idMat.map(_.toInt).get == ei._2) == false)
          .++(addedCounters.map(ap => (ap.idMatAttachment.get.toInt, ap.idMat.get.toInt))).distinct
        if (mapUpdatedCounterIds.nonEmpty) {
          val updatedCounterIds = mapUpdatedCounterIds.map(c => c._2)

          // Counters go through the same manager and sharing filter as pumps.
          val counterVariousMat = SQL("select distinct * from mat_divers where id in ({ids}) and (codegestionnaire is null or codegestionnaire={codeGestionnaire} or partage is true)")
            .on("ids" -> updatedCounterIds, "codeGestionnaire" -> exploitation.operatorCode.get)
            .as(VariousMateriel.parser.*)

          if (counterVariousMat.nonEmpty) {
            val matIds = counterVariousMat.map(_.id)
            // Counter details are keyed by `codeinstallation`, which holds the counter's material
            // id.
            val equipmentsCountingDetailedInfos = SQL("select * from mat_comptages where codeinstallation in ({codeInstallations})")
              .on("codeInstallations" -> matIds).as(Counter.parser.*)
            (mapUpdatedCounterIds, counterVariousMat, equipmentsCountingDetailedInfos)
          }
          else (mapUpdatedCounterIds, Seq(), Seq())
        }
        else (mapUpdatedCounterIds, Seq(), Seq())
      }
      else (Seq(), Seq(), Seq())
    }

    // Counter edition
    val editionCountingEquipments = mapIdPumpsIdCounts.flatMap(mPC => {
      // Each (pump, counter) pair yields at most one entry; a pair whose counter was filtered out
      // by the manager rule is dropped through `flatMap` over None.
      val idPump = mPC._1
      val idCounter = mPC._2

      //Get various informations of counter
      val counter = counterVariousMat.isEmpty match{
        case true => None
        case false => counterVariousMat.find(p => p.id.equals(idCounter)) match {
          case Some(cntr) => Some(cntr)
          case None => None
        }
      }
      if (counter.isDefined) {
        val counterDetails = equipmentsCountingDetailedInfos.isEmpty match{
          case true => None
            case false => equipmentsCountingDetailedInfos.find(p => p.id.equals(idCounter)) match {
              case Some(cntrDetails) => Some(cntrDetails)
              case None => None
            }
        }
        // A counter update from the declaration is matched on counter id and wins over stored
        // data.
        val updatedCounter = updatedCounters.find(uc => uc.id.equals(idCounter))
        // Keeps this counter's dated chronicles whose date is on or after the link's start and on
        // or before its end, with open bounds for missing dates, newest first. With a link from
        // 2024-03-01, a reading on 2024-03-01 is kept and one on 2024-02-28 is dropped.
        val filteredChronicles = declarationWithLinks.link_chronicles.getOrElse(Seq()).filter(x => {
          x.idMat.equals(idCounter) == true && x.measureDate.isDefined == true &&
            (linkPoint.startDate.isDefined == false || x.measureDate.get.isAfter(linkPoint.startDate.get) || x.measureDate.get.isEqual(linkPoint.startDate.get)) &&
            (linkPoint.endDate.isDefined == false || x.measureDate.get.isBefore(linkPoint.endDate.get) || x.measureDate.get.isEqual(linkPoint.endDate.get))
        }).sortBy(_.measureDate.map(_.getMillis)).reverse
        val chronicles = filteredChronicles.map(f => MaterielChronicleInput.toChronicle(f))

        // Another new connection and transaction, opened once per counter, passed to the entry
        // builders.
        database.withTransaction { implicit c =>
          // Reads the counter's internal reference for site type 5 and codification type 1; `limit
          // 1` keeps `singleOpt` from failing on duplicates.
          val codificationAE = SQL("select referenceinterne from mat_codifications where id = {idPump} and typesite = 5 and typecodification = 1 limit 1")
            .on("idPump" -> idCounter).as(scalar[String].singleOpt)

          // A counter with an administrator and not marked shared counts as used by one
          // exploitation; any other counter asks for the number of exploitations sharing it in
          // that year.
          val nbShared = if(counter.get.administrator.isDefined && !counter.get.isShared.getOrElse(false)) 1 else EditionUtil.getNbSharedExploitationForCounter(idCounter, year)
          // Counter repartition uses type 2 with the (pump, counter) pair, while pumps use type 1
          // with (installation, pump).
          val assignmentRate = EditionUtil.getExploitMatRepartition(exploitation.idExploitation, 2, idPump, idCounter)
          //Présence d'une Edition
          if (updatedCounter.isDefined) {
            //Si les details du compteur sont trouves
            if (counterDetails.isDefined) {
              // Four builders cover the cases of with or without a counter update, each with or
              // without counter details.
              Some(new EditionCountingEquipment(updatedCounter.get, counter.get, counterDetails.get, year, codificationAE, chronicles, idPump, nbShared, assignmentRate)(variousMaterielTypeDao, sandreCodeDao, c))
            }
            else {
              Some(new EditionCountingEquipment(updatedCounter.get, counter.get, year, codificationAE, chronicles, idPump, nbShared, assignmentRate)(variousMaterielTypeDao, sandreCodeDao, c))
            }
          }

          //Absence d'une Edition
          else {
            if (counterDetails.isDefined) {
              Some(new EditionCountingEquipment(counter.get, counterDetails.get, year, codificationAE, chronicles, idPump, nbShared, assignmentRate)(variousMaterielTypeDao, sandreCodeDao, c))
            }
            else {
              // Without update or details the counter is built from material data only, and the
              // five None arguments leave those fields empty.
              Some(new EditionCountingEquipment(counter.get, codificationAE, chronicles, idPump, None, None, None, None, None, nbShared, assignmentRate)(variousMaterielTypeDao, sandreCodeDao))
            }
          }
        }
      }
      else None
    })

    // Pompe edition
    val editionEquipments = equipmentIds.map(equipmentId => {
      // Looks up the pump's material row; None when the manager filter removed it.
      val pumpVariousMat = equipmentsVariousMat.isEmpty match {
        case true => None
        case false => equipmentsVariousMat.find(p => p.id.equals(equipmentId)) match {
          case Some(pump) => Some(pump)
          case None => None
        }
      }
      // A pump update is matched on the pump's id.
      val updatedPump = updatedPumps.find(ap => ap.id.equals(equipmentId))
      // Unlike the counter filter, dates equal to the link's start or end are excluded here
      // because only `isAfter` and `isBefore` are tested. Results are sorted newest first.
      val filteredChronicles = declarationWithLinks.link_chronicles.getOrElse(Seq()).filter(x => {
        x.idMat.equals(equipmentId) == true && x.measureDate.isDefined == true &&
          (linkPoint.startDate.isDefined == false || x.measureDate.get.isAfter(linkPoint.startDate.get)) &&
          (linkPoint.endDate.isDefined == false || x.measureDate.get.isBefore(linkPoint.endDate.get))
      }).sortBy(_.measureDate.map(_.getMillis).get).reverse
      val chronicles = filteredChronicles.map(f => MaterielChronicleInput.toChronicle(f))
      // Takes the first stored counter pair whose pump is this one and reuses its built counter
      // entry, or an empty one when that counter produced none. No pair leaves the pump without a
      // counter.
      val counter = countersIds.find(ids => ids._2 == equipmentId)
        .map(ids => editionCountingEquipments.find(editionCounter => editionCounter.idCountingEquipment.contains(ids._1)).getOrElse(EditionCountingEquipment()))

      database.withTransaction { implicit c =>
        // Same rule as counters: administered and not shared counts 1, otherwise the shared count
        // for the pump and year.
        val nbShared = if(pumpVariousMat.isDefined && pumpVariousMat.get.administrator.isDefined && !pumpVariousMat.get.isShared.getOrElse(false)) 1 else EditionUtil.getNbSharedExploitationForPump(equipmentId, year)
        val assignmentRate = EditionUtil.getExploitMatRepartition(exploitation.idExploitation, 1, idInstallation, equipmentId)
        //Présence d'une Edition
        val pump = if (updatedPump.isDefined) {
          Some(new EditionEquipment(updatedPump.get, pumpVariousMat.get, chronicles, year, watershed, cadastre, installation, sample, nbShared, assignmentRate)(sandreCodeDao, variousMaterielTypeDao, cityDao, c))
        }
        //Absence d'Edition
        else {
          val pumpDetails = equipmentsPumpDetails.isEmpty match{
            case true => None
            case false => equipmentsPumpDetails.find(p => p.id.equals(equipmentId)) match {
              case Some(pump) => Some(pump)
              case None => None
            }
          }

          //Absence de detail de pompe
          if (pumpDetails.isEmpty && pumpVariousMat.isDefined) {
            Some(new EditionEquipment(pumpVariousMat.get, chronicles, year, watershed, cadastre, installation, sample, nbShared, assignmentRate)(sandreCodeDao, variousMaterielTypeDao, cityDao, c))
          }
          else {
            if (pumpVariousMat.isDefined) {
              Some(new EditionEquipment(pumpVariousMat.get, pumpDetails.get, chronicles, year, watershed, cadastre, installation, sample, nbShared, assignmentRate)(sandreCodeDao, variousMaterielTypeDao, cityDao, c))
            }
            else {
              if (pumpDetails.isDefined) {
                Some(new EditionEquipment(pumpDetails.get, chronicles, year, watershed, cadastre, installation, sample, nbShared, assignmentRate)(sandreCodeDao, variousMaterielTypeDao, cityDao, c))
              }
              else {
                None
              }
            }
          }
        }
        // Every pump id gives one entry, an empty pump if nothing could be built, together with
        // its counter and the number of pump ids.
        new EditionEquipment(pump.getOrElse(new EditionEquipment()), counter.getOrElse(new EditionCountingEquipment()), equipmentIds.length)
      }
    })

    // Counters are built only when pump ids exist, and every pump id gives an entry. So an empty
    // pump list always comes with empty counters, and both are then replaced by placeholders.
    val emptyEditionCountingEquipments = Seq(new EditionCountingEquipment())
    val emptyEditionEquipments = Seq(new EditionEquipment())
    if (editionEquipments.nonEmpty && editionCountingEquipments.nonEmpty) {
      (editionEquipments, editionCountingEquipments.toSeq)
    } else if (editionEquipments.nonEmpty) {
      (editionEquipments, emptyEditionCountingEquipments)
    } else {
      (emptyEditionEquipments, emptyEditionCountingEquipments)
    }
  }
}
