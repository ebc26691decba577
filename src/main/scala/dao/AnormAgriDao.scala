/*
 * Reads agricultural water-withdrawal data from an SQL database and shapes it into export rows.
 * Most methods follow one path: borrow a connection from the injected Play Database, run one Anorm
 * statement and parse its rows with a domain parser. In that statement $ values are bound
 * parameters and #$ values are spliced in as raw text. Each parsed row is then mapped to a
 * Seq[ExportedData]. The volume-history export adds one consumption query per year inside a
 * transaction and merges both results in memory by exploitation and installation. The PAR export
 * merges its rows with scenario results from the injected PAR, rule and culture DAOs.
 */
package dao

import java.util.Date

import javax.inject.Inject
import anorm._
import dao.itf.AgriDao
import domain.edition.agri.declaration
import domain.edition.agri.declaration.EditionEmptyVolume
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import org.joda.time.DateTime
import play.api.db.Database
import _root_.domain.agence._
import _root_.domain.agri._
import _root_.domain.output.{ExportContactsSurveyData, ExportSurveyConsoData}
import fr.aquasys.daeau.agri_mobile.par.domain.scenario.ScenarioRuleData
import fr.aquasys.daeau.agri_mobile.par.itf.{LinkScenarioRulesDao, PARDao, RulesScenariosDao}
import fr.aquasys.daeau.agri_mobile.survey.itf.SurveyDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.referentials.cultures.itf.CulturesVentilationDao
import fr.aquasys.utils.MathUtil

import scala.collection.mutable.ListBuffer

/**
 * Implements AgriDao with Anorm queries. The whole constructor list is marked implicit, so the
 * Database and every injected DAO are implicit values throughout the class body, although the
 * queries here still call database explicitly. The class keeps no mutable fields: each call opens
 * and releases its own connection, and the only field is the constant pourcent, which is spliced
 * as raw text into several SQL literals. Changing that constant changes the text of every
 * percentage cell in the contact, consumption, agency, consumption-history and no-usage exports.
 */
class AnormAgriDao @Inject()(implicit database: Database, culturesVentilationDao: CulturesVentilationDao,
                             surveyDao: SurveyDao, linkScenarioRulesDao: LinkScenarioRulesDao,
                             parDao: PARDao,
                             rulesScenariosDao: RulesScenariosDao) extends AgriDao {
  // Suffix inserted after the percentage values of the exports
  val pourcent: String = " %"

  /**
   * Returns one row for each installation linked to the exploitation through
   * agri_exploitations_points_prelevements that has an authorised volume or an authorised
   * low-water volume for yearReal. Two pre-aggregated subqueries keep the joins one row per
   * installation. sfc sums the forecast surfaces of that request year whose anneeencours is false.
   * vol takes the highest authorised flow and sums both authorised volumes. Because vol is
   * left-joined, the final where clause is what drops installations with no volume row, and
   * distinct collapses identical rows that the prel and ouvrages joins can repeat.
   */
  override def getRealVolumesData(idExploitation: Long, yearReal: Int): Seq[EditionEmptyVolume] = {
    // The connection exists only for this block, and Play closes it when the block returns or
    // throws, so the list must be fully parsed inside, which .as(parser.*) does. The last column
    // uses concat, which in PostgreSQL skips null arguments: a point with no ouvrage row gives
    // 'description / ' instead of a null cell. An exploitation with no matching point, or with
    // points that have no volume for the year, gives an empty Seq rather than an error.
    database.withConnection(implicit c =>
      SQL"""SELECT distinct inst.codeinstallation,
                        vol.debitautorisation,
                        sfc.surface,
                        vol.volumeautorise,
                        vol.volumeautorisetiage,
                        concat(prel.description, ' / ', ouv.debitreserve)
                    FROM agri_exploitations_points_prelevements pt
                             inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                             left join agri_prel prel on (prel.codeinstallation = inst.codeinstallation)
                             left join agri_prel_ouvrages ouv on (inst.codeinstallation = ouv.codeinstallation)
                             left join (
                        select codeinstallation, sum(surface) surface from agri_prel_usages_previ apup
                        where anneedemande = ${yearReal} and anneeencours is false and idexploitation = $idExploitation group by codeinstallation
                    ) sfc on (sfc.codeinstallation = pt.codeinstallation)
                             left join (
                        select codeinstallation, max(debitautorisation) debitautorisation, sum(volumeautorise) volumeautorise,
                               sum(volumeautorisetiage) volumeautorisetiage from agri_prel_volumes
                        where idexploitation = $idExploitation and anneedemande = $yearReal group by codeinstallation
                    ) vol on (vol.codeinstallation  = pt.codeinstallation)
                    where pt.codeexploitation = $idExploitation and (vol.volumeautorise is not null or vol.volumeautorisetiage is not null);
            """.as(declaration.EditionEmptyVolume.parser.*))
  }

  /**
   * Returns the forecast usage rows with idusage 3 recorded for the current campaign (anneeencours
   * true) of one survey and one exploitation. The same idusage = 3 filter feeds Volume_antigel in
   * getExportAgencySurvey and volantigel in getExportSurveyUsagesReal, so these three queries read
   * the same subset of agri_prel_usages_previ. Any change to that usage code has to be made in all
   * of them to keep the exports consistent.
   */
  override def getRealVolumesAntifreeze(idExploitation: Long, idSurvey: Long): Seq[InstallationUsageProvisional] = {
    // select * hands every column of agri_prel_usages_previ to
    // InstallationUsageProvisional.parser, so renaming or retyping a column that the parser reads
    // breaks this call even though the query text stays the same. Both ids are bound as
    // parameters. No match yields an empty Seq.
    database.withConnection(implicit c =>
      SQL"""select * from agri_prel_usages_previ where idusage = 3 and anneeencours is true and enqueteid = $idSurvey and idexploitation = $idExploitation""".as(InstallationUsageProvisional.parser.*))
  }

  /**
   * Builds the service-billing export for the exploitations in params.ids whose computed service
   * variables carry a dateCalcul equal to params.calculationDate. Each SQL row pairs one
   * exploitation with one accounting service, its start date, product code and computed quantity,
   * plus the manager's SIRET and three values read from the SIEAU parameters. The order number and
   * order title are assembled in SQL, and each parsed ExportServiceData then formats itself using
   * params.quoteDate.
   */
  override def getExploitationsServices(params: ServicesParameter): Seq[Seq[ExportedData]] = {
    // The block body keeps the query and the per-row mapping under one connection. The result
    // leaves the block as a plain Seq of rows, so nothing refers to the connection once Play
    // closes it.
    database.withConnection(implicit c => {
      // numerocommande joins three parts with underscores: the SIEAU numeroCommande parameter, the
      // manager's codification of type params.codification and the exploitation codification.
      // concat treats a missing part as empty, so a manager without that codification yields
      // 'PREFIX__EXPLCODE'. The title binds params.orderTitle and the year of params.quoteDate as
      // two parameters separated by a space: a title 'Fees' and a 2024 quote date give 'Fees
      // 2024'. The parametres joins are left joins, so an absent parameter leaves its column null
      // instead of removing rows, and params.ids expands to one placeholder per id.
      val data = SQL"""SELECT
                    concat(param3.valeur, '_', ic.codification, '_', ae.codification) AS numerocommande,
                    ic.codification,
                    concat(${params.orderTitle}, ' ',  ${params.quoteDate.getYear}) titrecommande,
                    acs.datedebut,
                    acs.codeproduit,
                    aecv.quantite,
                    param.valeur login,
                    param2.valeur chambreAgri,
                    i.siret
                    from agri_exploitations ae
                        inner join intervenants i on (ae.codegestionnaire = i.codeintervenant)
                        inner join agri_exploitations_compta aec on (ae.codeexploitation = aec.codeexploitation)
                        inner join agri_exploitations_compta_variables aecv on (ae.codeexploitation = aecv.codeexploitation and aec.idService = aecv.idService)
                        inner join agri_compta_services acs on (aec.idservice = acs.idservice)
                        left join intervenants_codifications ic on (ic.typecodification = ${params.codification} and ae.codegestionnaire = ic.codeintervenant)
                        left join parametres param on (param.module = 'SIEAU' and param.identifiant = 'loginOCTAGRI')
                        left join parametres param2 on (param2.module = 'SIEAU' and param2.identifiant = 'chambreAgri')
                        left join parametres param3 on (param3.module = 'SIEAU' and param3.identifiant = 'numeroCommande')
                    where aecv.dateCalcul = ${params.calculationDate.toDate} and ae.codeExploitation in (${params.ids})
                """.as(domain.agri.ExportServiceData.parser.*)

      // The quote date is passed again because each ExportServiceData formats its own cells in
      // toExportData rather than in SQL. The export keeps the database's row order, since the
      // query has no order by clause.
      data.map(_.toExportData(params.quoteDate))
    })
  }

  /**
   * Lists every contact of the given exploitations for one survey, each with the survey's label
   * and year and the declaration progress. Five union branches supply the rows. Branch one gives
   * updated declarant data. Branch two gives the stored manager when no update exists. Branches
   * three and four give updated role holders, keyed by real or temporary code. Branch five gives
   * registered contacts still active in the survey period. UNION drops rows that are identical in
   * every column, so a contact reached by two branches with the same values appears once.
   */
  override def getContactsSurvey(idSurvey: Long, idsExploitations: Seq[Int], login: String): Seq[Seq[ExportedData]] = {
    // The survey is looked up before the SQL because the fifth branch splices its year raw into
    // two date literals. A registered contact counts when it started by 31 December of the survey
    // year and ended no earlier than 1 January of the previous year: for a 2024 survey the window
    // runs from '01/01/2023' to '31/12/2024 23:59:59'. The contact is also dropped if a role
    // update for this survey marks it deleted with mode 'd'.
    database.withConnection(implicit c => {
      // getSurvey returns an Option, and .get throws NoSuchElementException when it is None for
      // this id and login. The method then fails instead of returning an empty export.
      // survey.year.get fails the same way for a survey stored without a year.
      val survey = surveyDao.getSurvey(idSurvey, login).get

      // Every branch computes avancement as (coalesce(derniereetape, 0) * 100) / 4 followed by the
      // pourcent suffix, so step 3 reads '75 %', step 2 '50 %' and a missing declaration '0 %'.
      // Branch one takes updated declarant records with typecontact 1. Branch two falls back to
      // the intervenants manager only when no typecontact 1 update exists for this survey.
      // Branches three and four take updated role holders of typeintervenant 2 not marked deleted,
      // joined by codeintervenant or, for temporary codes, by codetemp. The outer query adds
      // survey label and year and sorts by codification, then contact code.
      val data = SQL"""select enquete.libelle enquete,
                               enquete.annee,
                               *
                    from (select ae.codeexploitation as codeexploitation,
                                 ae.codification,
                                 adim.codeintervenant,
                                 'Préleveur' as typeContact,
                                 adim.nom,
                                 adim.codecommune,
                                 adim.codepostal,
                                 city.nom as commune,
                                 adim.rue,
                                 adim.complementadresse,
                                 adim.email,
                                 adim.telephone,
                                 adim.telephone2,
                                 adim.portable,
                                 adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_maj adim
                                   left join agri_exploitations ae on (adim.codeintervenant = ae.codegestionnaire)
                                   left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                   left join communes city on (adim.codecommune = city.codecommune)
                          where ae.codeexploitation in ($idsExploitations)
                            and adim.codeintervenant is not null
                            and adim.typecontact = 1
                            and adim.enqueteid = $idSurvey
                          union
                          select ae.codeexploitation as codeexploitation,
                              ae.codification,
                              i.codeintervenant,
                              'Préleveur' as typeContact,
                              i.nom,
                              i.codecommune,
                              i.codepostal,
                              city.nom as commune,
                              i.rue,
                              i.complementadresse,
                              i.email,
                              i.telephone,
                              i.telephone2,
                              i.portable,
                              i.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_exploitations ae
                              left join intervenants i on (i.codeintervenant = ae.codegestionnaire)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (i.codecommune = city.codecommune)
                          where ae.codeexploitation in ($idsExploitations)
                            and i.codeintervenant not in (select adim.codeintervenant
                              from agri_declarations_intervenants_maj adim
                              where adim.enqueteid = $idSurvey and adim.typecontact=1)
                          union
                          select adirm.codeexploitation as codeexploitation,
                              ae.codification,
                              adirm.codeintervenant,
                              case when adirm.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              adim.nom,
                              adim.codecommune,
                              adim.codepostal,
                              city.nom as commune,
                              adim.rue,
                              adim.complementadresse,
                              adim.email,
                              adim.telephone,
                              adim.telephone2,
                              adim.portable,
                              adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_roles_maj adirm
                              left join agri_exploitations ae on (adirm.codeexploitation = ae.codeexploitation)
                              left join agri_declarations_intervenants_maj adim
                              on (adirm.codeintervenant = adim.codeintervenant and adim.typecontact = 2 and
                              adim.enqueteid = $idSurvey)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (adim.codecommune = city.codecommune)
                              left join codes_sandre LEX_type
                              on (adirm.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where adirm.mode <> 'd'
                            and adirm.typeintervenant = 2
                            and adirm.codetemp is not true
                            and adirm.enqueteid = $idSurvey
                            and adirm.codeexploitation in ($idsExploitations)
                          union
                          select adirm.codeexploitation as codeexploitation,
                              ae.codification,
                              adirm.codeintervenant,
                              case when adirm.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              adim.nom,
                              adim.codecommune,
                              adim.codepostal,
                              city.nom as commune,
                              adim.rue,
                              adim.complementadresse,
                              adim.email,
                              adim.telephone,
                              adim.telephone2,
                              adim.portable,
                              adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_roles_maj adirm
                              left join agri_exploitations ae on (adirm.codeexploitation = ae.codeexploitation)
                              left join agri_declarations_intervenants_maj adim
                              on (adirm.codeintervenant = adim.codetemp and adim.typecontact = 2 and
                              adim.enqueteid = $idSurvey)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (adim.codecommune = city.codecommune)
                              left join codes_sandre LEX_type
                              on (adirm.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where adirm.mode <> 'd'
                            and adirm.typeintervenant = 2
                            and adirm.codetemp is true
                            and adirm.enqueteid = $idSurvey
                            and adirm.codeexploitation in ($idsExploitations)
                          union
                          select aei.codeexploitation as codeexploitation,
                              ae.codification,
                              aei.codecontact,
                              case when aei.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              c.nom,
                              c.codecommune,
                              c.codepostal,
                              city.nom as commune,
                              c.adresse,
                              c.complementadresse,
                              c.email,
                              c.telephone,
                              c.telephone2,
                              c.telportable,
                              c.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_exploitations_intervenants aei
                              left join agri_exploitations ae on (aei.codeexploitation = ae.codeexploitation)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join contacts c
                              on (aei.codecontact = c.codecontact)
                              left join communes city on (city.codecommune = c.codecommune)
                              left join codes_sandre LEX_type
                              on (aei.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where (aei.datedebut is null or aei.datedebut <= '31/12/#${survey.year.get} 23:59:59')
                            and (aei.datefin is null or aei.datefin >= '01/01/#${survey.year.get - 1}')
                            and aei.codecontact not in (select adirm.codeintervenant
                              from agri_declarations_intervenants_roles_maj adirm
                              where adirm.enqueteid = $idSurvey
                            and adirm.mode = 'd')
                            and aei.codeexploitation in ($idsExploitations)) allDatas
                        left join agri_enquetes enquete on (enquete.id = $idSurvey)
                    order by allDatas.codification, allDatas.codeintervenant;""".as(ExportContactsSurveyData.parser.*)

      // Each parsed ExportContactsSurveyData turns itself into one export row. The survey label
      // and year come from the outer join on agri_enquetes, so they repeat on every row of the
      // result, and the order set in SQL is kept.
      data.map(_.toExportData)
    })
  }

  /**
   * Produces the consumption export for one survey, one row per exploitation, point and meter, in
   * two flavours joined by UNION. 'Compté' rows are computed from counter readings. 'Estimé' rows
   * are summed from values recorded directly on pump equipment. Both keep only exploitations with
   * a declaration for this survey whose progress exceeds 40, which means step 2 or more, since
   * step 1 gives 25 and step 2 gives 50. The reported year is the survey year minus one, so a 2024
   * survey describes 2023 consumption.
   */
  override def getExportSurveyConso(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // Both branches left-join the occurencepoint subquery. For each point label it counts the
    // distinct exploitations whose progress exceeds 50, meaning step 3 or 4, and coalesce shows 1
    // for a point with none. The estimated branch sums the rounded chronicle values per pump. Its
    // dates are bounded with f_calc_date_premiere_estim, falling back to 1 January and 31 December
    // of the reported year when that function returns null. The final order by 2, 3, 5, 7 sorts on
    // exploitation code, point label, pump and pump share.
    database.withConnection(implicit c => {

      // In the counted branch a counter reaches a point through two situations: the counter
      // situation of type 8 names a pump situation of type 7, whose codesite is the declared
      // installation. mesure is f_calc_volume_reel over 1 January to 31 December of the reported
      // year, using the counter's reading coefficient. Chronicles are kept when undated or dated
      // from 1 July two years before the survey to 31 March of the survey year, e.g. 2022-07-01 to
      // 2024-03-31 for 2024. The outer group by collapses per-chronicle duplicates, and
      // occurencePompe and occurenceCompteur count grouped rows sharing a code.
      val data = SQL"""select * from ((select nomEnquete,
                                  codExploitation,
                                  point,
                                  countPoint                            occurencePoint,
                                  pompe,
                                  count(*) over (partition by pompe)    occurencePompe,
                                  repartitionPompe::text || '#$pourcent',
                                  compteur,
                                  count(*) over (partition by compteur) occurenceCompteur,
                                  repartitionCompteur::text || '#$pourcent',
                                  estimateOrCount,
                                  annee,
                                  mesure,
                                  coefflecture,
                                  nomInt,
                                  siretInt,
                                  typeInt,
                                  insee,
                                  commune,
                                  x,
                                  y,
                                  typeprojection,
                                  parcelle_Cadastre,
                                  parcelle,
                                  section,
                                  bv,
                                  idUGE,
                                  nomUGE,
                                  idSUGE,
                                  nomSUGE,
                                  typePrelevement,
                                  naturePrelevement,
                                  case
                                      when (select count(*)
                                            from agri_declarations
                                            where codeexploitation = idexploitation
                                              and enqueteid = $idSurvey) > 0 then 'OUI'
                                      else 'NON' end                    present,
                                  case
                                      when (select count(*)
                                            from agri_declarations
                                            where codeexploitation = idexploitation
                                              and enqueteid = $idSurvey) > 0
                                          then (select ((coalesce(derniereetape, 0) * 100) / 4)
                                                from agri_declarations
                                                where codeexploitation = idexploitation
                                                  and enqueteid = $idSurvey)
                                      else null end                     avancement,
                                  profondeur,
								  perimetre_modernise, prescriptions_particulieres
                           from (select distinct agri_enquetes.libelle                  nomEnquete,
                                                 ae.codification                        codExploitation,
                                                 situ_pompes.libellesite                point,
                                                 situ_compteurs.libellesite             pompe,
                                                 aremPompe.repartition                  repartitionPompe,
                                                 mat_divers.code                        compteur,
                                                 aremCompteur.repartition               repartitionCompteur,
                                                 'Compté'                               estimateOrCount,
                                                 agri_enquetes.annee - 1                annee,
                                                 f_calc_volume_reel(
                                                         mat_divers.id,
                                                         coefflecture,
                                                         to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss'),
                                                          6,
                                                         to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'),
                                                          4
                                                     ) :: real                          mesure,
                                                 coefflecture :: real                   coefflecture,
                                                 intervenants.nom                       nomInt,
                                                 intervenants.siret                     siretInt,
                                                 LEX_type_intervenants.libelle          typeInt,
                                                 ai.codecommune                         insee,
                                                 communes.nom                           commune,
                                                 ai.x,
                                                 ai.y,
                                                 getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection,
                                                 parcelle || ' ' || section as          parcelle_Cadastre,
                                                 parcelle,
                                                 section,
                                                 bv.nom                                 bv,
                                                 uge1.identifiant                       idUGE,
                                                 uge1.nom                               nomUGE,
                                                 uge2.identifiant                       idSUGE,
                                                 uge2.nom                               nomSUGE,
                                                 LEX_TypePrelevement.libelle            typePrelevement,
                                                 case
                                                     when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                                                     else LEX_Nature_ESU.libelle end    naturePrelevement,
                                                 coalesce(occurencepoint.countPoint, 1) countPoint,
                                                 ae.codeexploitation                    idexploitation,
                                                 apo.profondeur,
                                                 apo.perimetre_modernise,
												 apo.prescriptions_particulieres
                                 from mat_chroniques mc
                                          inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                          left join mat_divers_situations as situ_compteurs
                                                    on (mc.idmateriel = situ_compteurs.id and situ_compteurs.typesite = 8)
                                          left join mat_divers_situations as situ_pompes
                                                    on (situ_compteurs.codesite = situ_pompes.id and situ_pompes.typesite = 7)
                                          inner join agri_declarations_pt_prel adpp on (situ_pompes.codesite = adpp.codeinstallation)
                                          inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                          inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                                          inner join agri_exploitations ae
                                                     on (adpp.codeexploitation = ae.codeexploitation)
                                          left join agri_prel on (agri_prel.codeInstallation = adpp.codeInstallation)
                                          left join agri_declarations_mat_maj admm on (adpp.codeinstallation = admm.codeinstallationrattachement)
                                          left join agri_repartition_exploitation_materiel aremPompe
                                              on (aremPompe.codeexploitation = ae.codeexploitation and aremPompe.typelien = 1 and aremPompe.idelement1 = situ_pompes.codesite and aremPompe.idelement2 = situ_pompes.id)
                                          left join agri_repartition_exploitation_materiel aremCompteur
                                              on (aremCompteur.codeexploitation = ae.codeexploitation and aremCompteur.typelien = 2 and aremCompteur.idelement1 = situ_compteurs.codesite and aremCompteur.idelement2 = situ_compteurs.id)
                                          left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                                          left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                          left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                          left join codes_sandre LEX_type_intervenants
                                                    on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                        LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                                          left join communes on (ai.codeCommune = communes.codecommune)
                                          left join lien_installations_info_geo
                                                    on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                          left join bassins_versants bv on (agri_prel.codebv = bv.codebv)
                                          left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                          left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                          left join codes_sandre LEX_TypePrelevement
                                                    on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                                    agri_prel.typeprelevement = 1)
                                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                                    agri_prel.typeprelevement = 2)
                                          left join (select situ_pompes.libellesite             point,
                                                            count(distinct ae.codeexploitation) countPoint
                                                     from mat_chroniques mc
                                                              inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                                              left join mat_divers_situations as situ_compteurs
                                                                         on (mc.idmateriel = situ_compteurs.id and situ_compteurs.typesite = 8)
                                                              left join mat_divers_situations as situ_pompes
                                                                         on (situ_compteurs.codesite = situ_pompes.id and situ_pompes.typesite = 7)
                                                              inner join agri_declarations_pt_prel adpp
                                                                         on (situ_pompes.codesite = adpp.codeinstallation)
                                                              inner join agri_exploitations ae
                                                                         on (adpp.codeexploitation = ae.codeexploitation)
                                                              inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id and agri_enquetes.id = $idSurvey)
                                                              inner join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                                     where ((coalesce(derniereetape, 0) * 100) / 4) > 50
                                                     group by point) occurencepoint on (occurencepoint.point = situ_pompes.libellesite)
                                 where agri_enquetes.id = $idSurvey
                                   and (select count(*)
                                        from agri_declarations
                                        where codeexploitation = ae.codeexploitation
                                          and enqueteid = $idSurvey) > 0
                                   and (select ((coalesce(derniereetape, 0) * 100) / 4)
                                        from agri_declarations
                                        where codeexploitation = ae.codeexploitation
                                          and enqueteid = $idSurvey) > 40
                                   and (mc.datemesure is null OR
                                        (mc.datemesure >=
                                         to_date(concat(agri_enquetes.annee - 2, '-07-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                                            AND mc.datemesure <= to_date(concat(agri_enquetes.annee, '-03-31 23:59:59'),
                                                                         'YYYY-MM-DD HH24:mi:ss')))) as allDatas
                           group by 1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,30,31,32, idexploitation, profondeur, perimetre_modernise, prescriptions_particulieres
                           order by 3)
                          union
                          (select distinct agri_enquetes.libelle                        nomEnquete,
                                           ae.codification                              codExploitation,
                                           situ_pompes.libellesite                      point,
                                           coalesce(occurencepoint.countPoint, 1)       occurencePoint,
                                           mat_divers.code                              pompe,
                                           count(*) over (partition by mat_divers.code) occurencePompe,
                                           arem.repartition || '#$pourcent'             repartitionPompe,
                                           null :: text                                 compteur,
                                           null :: bigint                               occurenceCompteur,
                                           null :: text                                 repartitionCompteur,
                                           'Estimé'                                     estimateOrCount,
                                           agri_enquetes.annee - 1                      annee,
                                           sum(round(mesure)) :: real                   mesure,
                                           null :: real                                 coefflecture,
                                           intervenants.nom                             nomInt,
                                           intervenants.siret                           siretInt,
                                           LEX_type_intervenants.libelle                typeInt,
                                           ai.codecommune                               insee,
                                           communes.nom                                 commune,
                                           ai.x,
                                           ai.y,
                                           getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection,
                                           parcelle || ' ' || section as                parcelle_Cadastre,
                                           parcelle,
                                           section,
                                           bv.nom                                       bv,
                                           uge1.identifiant                             idUGE,
                                           uge1.nom                                     nomUGE,
                                           uge2.identifiant                             idSUGE,
                                           uge2.nom                                     nomSUGE,
                                           LEX_TypePrelevement.libelle                  typePrelevement,
                                           case
                                               when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                                               else LEX_Nature_ESU.libelle end          naturePrelevement,
                                           case
                                               when (select count(*)
                                                     from agri_declarations
                                                     where codeexploitation = ae.codeexploitation
                                                       and enqueteid = $idSurvey) > 0 then 'OUI'
                                               else 'NON' end                           present,
                                           case
                                               when (select count(*)
                                                     from agri_declarations
                                                     where codeexploitation = ae.codeexploitation
                                                       and enqueteid = $idSurvey) > 0
                                                   then (select ((coalesce(derniereetape, 0) * 100) / 4)
                                                         from agri_declarations
                                                         where codeexploitation = ae.codeexploitation
                                                           and enqueteid = $idSurvey)
                                               else null end                            avancement,
                                           apo.profondeur,
										   apo.perimetre_modernise,
			                               apo.prescriptions_particulieres
                           from mat_chroniques mc
                                    inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                    left join mat_divers_situations as situ_pompes
                                              on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                                    inner join agri_declarations_pt_prel adpp on (situ_pompes.codesite = adpp.codeinstallation)
                                    inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                    inner join agri_exploitations ae
                                               on (adpp.codeexploitation = ae.codeexploitation)
                                    left join agri_prel on (agri_prel.codeInstallation = adpp.codeInstallation)
                                    left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                                    left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                    left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                    left join agri_repartition_exploitation_materiel arem on (arem.codeexploitation = ae.codeexploitation and arem.typelien = 1 and arem.idelement1 = situ_pompes.codesite and arem.idelement2 = situ_pompes.id)
                                    left join codes_sandre LEX_type_intervenants
                                              on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                  LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                                    left join communes on (ai.codeCommune = communes.codecommune)
                                    left join lien_installations_info_geo
                                              on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                    left join bassins_versants bv on (agri_prel.codebv = bv.codebv)
                                    left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                    left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                    left join codes_sandre LEX_TypePrelevement
                                              on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                  LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                                    left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                              LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                              agri_prel.typeprelevement = 1)
                                    left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                              LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                              agri_prel.typeprelevement = 2)
                                    left join (select situ_pompes.libellesite             point,
                                                      count(distinct ae.codeexploitation) countPoint
                                               from mat_chroniques mc
                                                        inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                                        left join mat_divers_situations as situ_pompes
                                                                  on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                                                        inner join agri_declarations_pt_prel adpp
                                                                   on (situ_pompes.codesite = adpp.codeinstallation)
                                                        inner join agri_exploitations ae
                                                                   on (adpp.codeexploitation = ae.codeexploitation)
                                                        inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id and agri_enquetes.id = $idSurvey)
                                                        inner join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                               where ((coalesce(derniereetape, 0) * 100) / 4) > 50
                                               group by point) occurencepoint on (occurencepoint.point = situ_pompes.libellesite)
                           where agri_enquetes.id = $idSurvey
                             and (select count(*)
                                   from agri_declarations
                                   where codeexploitation = ae.codeexploitation
                                     and enqueteid = $idSurvey) > 0
                             and (select ((coalesce(derniereetape, 0) * 100) / 4)
                                  from agri_declarations
                                  where codeexploitation = ae.codeexploitation
                                    and enqueteid = $idSurvey) > 40
                             and (mc.datemesure is null OR
                                  (mc.datemesure >= coalesce(f_calc_date_premiere_estim(mc.idmateriel, to_date(concat(agri_enquetes.annee-1, '-01-01'), 'YYYY-MM-DD'), 5), to_date(concat(agri_enquetes.annee-1, '-01-01'), 'YYYY-MM-DD'))
                                      AND mc.datemesure <= coalesce(f_calc_date_premiere_estim(mc.idmateriel, to_date(concat(agri_enquetes.annee-1, '-12-31'), 'YYYY-MM-DD'), 3), to_date(concat(agri_enquetes.annee-1, '-12-31'), 'YYYY-MM-DD'))))
                           group by 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,32,33,34, apo.profondeur, apo.perimetre_modernise, apo.prescriptions_particulieres
                           order by 3)) as datas
                    order by 2, 3, 5, 7;""".as(ExportSurveyConsoData.parser.*)

      // Each ExportSurveyConsoData row becomes one export row in the SQL order. Rows identical
      // across both branches have already been merged by UNION.
      data.map(_.toExportData)
    })
  }

  /**
   * Builds the agency report for one survey, one row per declared exploitation, withdrawal point,
   * pump and counter. Each row carries indexes, volume, incidents, verification data and eligible
   * current-campaign surfaces. date_derniere_verification prefers daterevision, then datepose,
   * formatted in Europe/Paris time, and falls back to '01/01/1900'. type_verification follows the
   * same order, giving 'Diagnostic', 'Pose initiale' or null. incident is 'o' when the counter had
   * an event of type '2' or '4' during the reported year, otherwise 'n'. Rows are sorted by
   * code_OUGC, the exploitation codification.
   */
  override def getExportAgencySurvey(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // Points must be active between 1 January of the reported year and 1 January of the survey
    // year. Pump and counter situations must overlap 1 July two years back through 1 January of
    // the survey year. Surfaces are split by typeirrigation: 2 feeds Irrigation_aspersion, 1
    // Irrigation_gravitaire and any other value Irrigation_autre_procede, each rounded to one
    // decimal. Once the counter situation has an end date, these surfaces and vol_estime are
    // blanked and date_arret shows that date. The block returns the parsed list, so the connection
    // is released before mapping.
    val data = database.withConnection(implicit c => {
      // numeroCompteur restarts at 1 for each SIRET and follows counter id order, so a holder with
      // counters 12 and 40 gets 1 and 2. volume is (lastIndex - firstIndex) * coefflecture,
      // rounded: indexes 1200 and 1500 with coefficient 10 give 3000. The indexes come from
      // f_calc_premier_index at 1 January of the reported year and 31 March of the survey year.
      // coefficient keeps only 1 or 10; any other value goes to Debit_efficace, rounded to one
      // decimal. Volume_antigel divides the antifreeze volume by the counters active on 1 April,
      // so 900 over 3 gives 300.
      SQL"""select etablissement_destinataire,
                       etablissement_concerne,
                       row_number() over (partition by siret_etablissement order by matId) as numeroCompteur,
                       raison_sociale,
                       siret_etablissement,
                       point_prelevement_principal,
                       ref_compteur,
                       ref_compteur_remplace,
                       designation_ouvrage,
                       commune,
                       nature_Ressource,
                       usage,
                       index_debut,
                       index_fin,
                       volume,
                       incident,
                       date_arret,
                       index_arret,
                       date_reprise,
                       index_reprise,
                       vol_estime,
                       passage_0,
                       numero_constructeur,
                       marque,
                       typeDispositif,
                       date_validation_agence,
                       date_derniere_verification,
                       type_verification,
                       date_prochaine_verification,
                       coefficient,
                       debit_installation,
                       Caracteristique_compteur_10,
                       Caracteristique_compteur_11,
                       Debit_efficace,
                       Caracteristique_compteur_13,
                       Irrigation_aspersion,
                       Irrigation_autre_procede,
                       Irrigation_gravitaire,
                       Caracteristique_activite_4,
                       Volume_estime,
                       Volume_antigel,
                       Caracteristique_activite_7,
                       Caracteristique_activite_8,
                       Caracteristique_activite_9,
                       Volume_autorise,
                       SAU,
                       renseignement_complementaire_3,
                       renseignement_pompe,
                       renseignement_point,
                       renseignement_dossier,
                       code_OUGC,
                       description_incident,
                       avancement,
                       compteur_informatif,
                       x,
                       y,
                       typeprojection
                from (select distinct valeur                                                 as etablissement_destinataire,
                                      intervenants_codifications.codification                         as etablissement_concerne,
                                      compteurs.id as matId,
                                      (COALESCE(intervenants_codifications.codification, '') || ' - ' ||
                                       upper(COALESCE(intervenants.nom, '')))                         as raison_sociale,
                                      siret                                                           as siret_etablissement,
                                      case
                                          when agri_prel.codeSandre IS NULL
                                              THEN (situ_pompes.libellesite || ' ' || COALESCE(localisation, '') || ' ' || communes.nom)
                                          ELSE (agri_prel.codeSandre || ' ' || COALESCE(localisation, '') || ' ' || communes.nom)
                                          END                                                         as point_prelevement_principal,
                                      mat_codifications.referenceInterne                              as ref_compteur,                -- G
                                      null                                                            as ref_compteur_remplace,
                                      localisation                                                    as designation_ouvrage,
                                      communes.nom                                                    as commune,
                                      case
                                          when agri_prel.typeprelevement = 1 then 'Eau souterraine'
                                          else 'Eau superficielle continentale'
                                          end                                                         as nature_Ressource,
                                      case
                                          when mat_pompes.typePompe in (0, 3) then 'Irrigation gravitaire'
                                          else 'Irrigation (sauf gravitaire)'
                                          end                                                         as usage,
                                      round(indexAnnee.firstIndex)                                    as index_debut,
                                      round(indexAnnee.lastIndex)                                     as index_fin,
                                      round((indexAnnee.lastIndex - indexAnnee.firstIndex) * coefflecture) as volume,
                                      CASE WHEN evenements.idType in ('2', '4') THEN 'o' ELSE 'n' END as incident,
                                      situ_compteurs.dateFinSituation                                 as date_arret,
                                      null                                                            as index_arret,
                                      null                                                            as date_reprise,
                                      null                                                            as index_reprise,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE usage_estime.volEstime
                                          END                                                         as vol_estime,
                                      null                                                            as passage_0,
                                      compteurs.noserie                                              as numero_constructeur,
                                      mat_comptages.marque                                            as marque,
                                      LEX_TYPEDISPO_AGENCE.libelle                                    as typeDispositif,
                                      null                                                            as date_validation_agence,
                                      case
                                          when daterevision is null then case
                                                                             when datepose is null then '01/01/1900'
                                                                             else to_char(datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') end
                                          else to_char(daterevision AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') end                          as date_derniere_verification,  -- cf description année pose -> Pose initiale ou remise à neuf
                                      CASE
                                          WHEN daterevision is not null THEN 'Diagnostic'
                                          WHEN datepose is not null THEN 'Pose initiale'
                                          END                                                         as type_verification,
                                      null                                                            as date_prochaine_verification, -- diagnostic + 7 ans, remise à neuf ou installation + 9 ans
                                      CASE
                                          WHEN coefflecture = 1 THEN 1
                                          WHEN coefflecture = 10 THEN 10
                                          ELSE null::numeric
                                          END                                                         as coefficient,
                                      round(mat_pompes.debitmaxi::numeric, 1)                         as debit_installation,
                                      aep_installations.identifiant                                   as Caracteristique_compteur_10,
                                      pompes.code                                            as Caracteristique_compteur_11,
                                      CASE
                                          WHEN coefflecture NOT IN (1, 10) THEN ROUND(coeffLecture::numeric, 1)
                                          ELSE null::numeric
                                          END                                                         as Debit_efficace,
                                      compteurs.code                                                 as Caracteristique_compteur_13,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_aspersion.surface::numeric, 1)
                                          END                                                         as Irrigation_aspersion,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_autre.surface::numeric, 1)
                                          END                                                         as Irrigation_autre_procede,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_gravitaire.surface::numeric, 1)
                                          END                                                         as Irrigation_gravitaire,
                                      null                                                            as Caracteristique_activite_4,
                                      null                                                            as Volume_estime,
                                      CASE
                                          WHEN nbCompteurs IS NULL THEN usage_antigel.volume
                                          WHEN nbCompteurs = 0 THEN usage_antigel.volume
                                          ELSE ROUND((usage_antigel.volume / nbcompteurs)::numeric, 0)
                                          END                                                         as Volume_antigel,
                                      null                                                            as Caracteristique_activite_7,
                                      null                                                            as Caracteristique_activite_8,
                                      null                                                            as Caracteristique_activite_9,
                                      null                                                            as Volume_autorise,
                                      null                                                            as SAU,
                                      compteurs.commentaire                                          as renseignement_complementaire_3,
                                      pompes.commentaire                                     as renseignement_pompe,
                                      aep_installations.commentaire                                   as renseignement_point,
                                      ae.commentaires                                 as renseignement_dossier,
                                      ae.codification                                 as code_OUGC,
                                      CASE
                                          WHEN evenements.libelle IS NOT NULL
                                              THEN evenements.libelle || ' - ' || COALESCE(evenements.commentaire, '')
                                          ELSE evenements.commentaire
                                          END                                                         as description_incident,
                                      (((agri_declarations.derniereetape * 100) / 4) || '#$pourcent')              as avancement,
                                      case WHEN mat_comptages.informatif is true
                                               THEN 'Oui'
                                           ELSE 'Non'
                                          END compteur_informatif,
                                      aep_installations.x,
                                      aep_installations.y,
                                      getsandrelabel('PIEZOMETRES.TYPEPROJECTION', aep_installations.typeprojection::int) typeprojection
                      from agri_enquetes
                               inner join agri_declarations on (agri_declarations.enqueteid = agri_enquetes.id and agri_declarations.enqueteid = $idSurvey)
                               inner join agri_exploitations ae
                                          on (agri_declarations.codeexploitation = ae.codeexploitation)
                               inner join agri_exploitations_points_prelevements
                                          on (agri_exploitations_points_prelevements.codeexploitation = ae.codeexploitation
                                              and
                                              (agri_exploitations_points_prelevements.dateDebut <=
                                               to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                               agri_exploitations_points_prelevements.dateDebut is null)
                                              and (agri_exploitations_points_prelevements.dateFin >=
                                                   to_timestamp('01/01/' || (agri_enquetes.annee - 1), 'DD/MM/YYYY') or
                                                   agri_exploitations_points_prelevements.dateFin is null)
                                              )
                               left join intervenants on (ae.codeGestionnaire = intervenants.codeintervenant)
                               left join intervenants_codifications
                                         on (intervenants_codifications.codeIntervenant = intervenants.codeintervenant and
                                             typeCodification = 5)
                               left join agri_prel on (agri_exploitations_points_prelevements.codeInstallation = agri_prel.codeInstallation)
                               left join aep_installations on (agri_prel.codeinstallation = aep_installations.codeinstallation)
                               left join communes on (aep_installations.codecommune = communes.codeCommune)
                               left join codes_sandre as LEX_TYPEPREL on (agri_prel.typeprelevement = LEX_TYPEPREL.code and
                                                                          (LEX_TYPEPREL.champ = 'PREL_AGRI.TYPE_PRELEVEMENT' or
                                                                           LEX_TYPEPREL.champ is null))
                               inner join mat_divers_situations as situ_pompes
                                          on (situ_pompes.codesite = agri_exploitations_points_prelevements.codeinstallation and
                                              situ_pompes.typesite = 7
                                              and
                                              (situ_pompes.dateSituation <=
                                               to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                               situ_pompes.dateSituation is null)
                                              and (situ_pompes.dateFinSituation >=
                                                   to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                   situ_pompes.dateFinSituation is null)
                                              )
                               left join mat_divers_situations as situ_compteurs
                                         on (situ_compteurs.codeSite = situ_pompes.id and situ_compteurs.typesite = 8
                                             and
                                             (situ_compteurs.dateSituation <=
                                              to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                              situ_compteurs.dateSituation is null)
                                             and (situ_compteurs.dateFinSituation >=
                                                  to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                  situ_compteurs.dateFinSituation is null)
                                             )
                               left join mat_divers compteurs on (situ_compteurs.id = compteurs.id and (compteurs.codegestionnaire is null or compteurs.codegestionnaire = ae.codegestionnaire))
                               left join codes_sandre as LEX_TYPEDISPO_AGENCE on (compteurs.type = LEX_TYPEDISPO_AGENCE.code and
                                                                                  LEX_TYPEDISPO_AGENCE.champ = 'COMPTEURS.TYPE_AGENCE')
                               left join mat_divers pompes on (pompes.id = situ_pompes.id and (pompes.codegestionnaire is null or pompes.codegestionnaire = ae.codegestionnaire))
                               left join mat_pompes on (pompes.id = mat_pompes.id)
                               inner join mat_comptages on (compteurs.id = mat_comptages.codeinstallation)
                               left join (select idmateriel,
                                                 f_calc_premier_index(idmateriel,
                                                                      to_timestamp('01/01/' || (agri_enquetes.annee-1), 'DD/MM/YYYY'), 6) firstIndex, -- remonter 6 mois avant max
                                                 f_calc_premier_index(idmateriel,
                                                                      to_timestamp('31/03/' || (agri_enquetes.annee), 'DD/MM/YYYY'), 15)  lastIndex -- remonter 3 mois après max
                                          from agri_enquetes,
                                               (select distinct idmateriel
                                                from mat_chroniques,
                                                     agri_enquetes
                                                where agri_enquetes.id = $idSurvey
                                                  and datemesure >= to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY')
                                                  and datemesure <=
                                                    to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY')) capteurAnnee
                                                   inner join mat_comptages
                                                              on (capteurAnnee.idMateriel = mat_comptages.codeinstallation)
                                          where agri_enquetes.id = $idSurvey) indexAnnee
                                         on (mat_comptages.codeinstallation = indexAnnee.idMateriel)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation = 2
                                          group by codeinstallation, idexploitation) usage_aspersion
                                         on (usage_aspersion.codeinstallation = agri_prel.codeinstallation and usage_aspersion.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation = 1
                                          group by codeinstallation, idexploitation) usage_gravitaire
                                         on (usage_gravitaire.codeinstallation = agri_prel.codeinstallation and usage_gravitaire.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation not in (1, 2)
                                          group by codeinstallation, idexploitation) usage_autre
                                         on (usage_autre.codeinstallation = agri_prel.codeinstallation and usage_autre.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(volumedemandeannuel) volume, count(situ_compteurs.*) nbCompteurs
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join mat_divers_situations as situ_pompes
                                                              on (situ_pompes.codesite = agri_prel_usages_previ.codeinstallation and
                                                                  situ_pompes.typesite = 7
                                                                  and (situ_pompes.dateSituation <=
                                                                       to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                       situ_pompes.dateSituation is null)
                                                                  and (situ_pompes.dateFinSituation >=
                                                                       to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                       situ_pompes.dateFinSituation is null)
                                                                  )
                                                   left join mat_divers_situations as situ_compteurs
                                                             on (situ_compteurs.codeSite = situ_pompes.id and
                                                                 situ_compteurs.typesite = 8
                                                                 and (situ_compteurs.dateSituation <=
                                                                      to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                      situ_compteurs.dateSituation is null)
                                                                 and (situ_compteurs.dateFinSituation >=
                                                                      to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                      situ_compteurs.dateFinSituation is null)
                                                                 )
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and idusage = 3
                                          group by codeinstallation) usage_antigel
                                         on (usage_antigel.codeinstallation = agri_prel.codeinstallation)
                               left join (select codeinstallation, sum(volumeDemandeAnnuel) volEstime, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and agri_prel_usages_previ.idUsage = 7
                                          group by codeinstallation, idexploitation) usage_estime
                                         on (usage_estime.codeinstallation = agri_prel.codeinstallation and usage_estime.idexploitation = agri_declarations.codeexploitation)
                               left join (select idMateriel, mat_evenements.idType, mat_evenements_type.libelle, commentaire
                                          from mat_evenements,
                                               agri_enquetes,
                                               mat_evenements_type
                                          where id = $idSurvey
                                            and typemateriel = 'divers'
                                            and mat_evenements.idType = mat_evenements_type.idType
                                            and mat_evenements.dateevenement >=
                                              to_timestamp('01/01/' || (agri_enquetes.annee - 1), 'DD/MM/YYYY')
                                            and mat_evenements.dateevenement <
                                              to_timestamp('01/01/' || agri_enquetes.annee, 'DD/MM/YYYY')) evenements
                                         on (evenements.idMateriel = compteurs.id)
                               left join mat_codifications
                                         on (compteurs.id = mat_codifications.id and mat_codifications.typecodification = 1 and
                                             mat_codifications.typesite = 5
                                             and
                                             (mat_codifications.dateDebut <=
                                              to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                              mat_codifications.dateDebut is null)
                                             and (mat_codifications.datefin >=
                                                  to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                  mat_codifications.datefin is null))
                               left join parametres on (parametres.identifiant = 'AGENCE' and module = 'AGRI')
                      where agri_enquetes.id = $idSurvey) as datas order by code_OUGC;""".as(ExportAgencySurvey.parser.*)
    })

    // Formatting happens per row in ExportAgencySurvey.toExportData, outside the connection.
    // avancement is built without coalesce, so an exploitation whose declaration has no step shows
    // an empty progress cell rather than '0 %'. In Volume_antigel, a null or zero counter count
    // keeps the whole volume undivided.
    data.map(_.toExportData)
  }

  /**
   * Lists raw chronicles of the survey's declared meters around the reported period, one row per
   * reading rather than a computed volume. The first branch walks counters under pumps. It keeps a
   * counter only if it has at least one reading from 1 January of the year before the survey year
   * to 1 January of the survey year. The second branch reads chronicles stored directly on pump
   * equipment and leaves the counter columns null. The year column is the survey year minus one
   * for typeenquete 1 and the survey year itself otherwise.
   */
  override def getExportSurveyConsosAll(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // Readings joined for display span 31 December two years before the survey year to 31 December
    // of the survey year. That is wider than the existence test, so a counter kept by that test
    // also shows its neighbouring readings. In the counter branch, pump and counter situations
    // must be active across the previous year: started before 1 January of the survey year, or
    // undated, and not ended before 1 January of the year before. The block returns the parsed
    // list, so mapping happens after the connection is released.
    val data = database.withConnection(implicit c => {
      // typemesure 1 is labelled 'Estimation' and every other value 'Index' in both branches, and
      // repartition shares get the pourcent suffix. The pump branch filters through a second
      // chronicle alias mc, keeping rows whose mc reading is undated or inside the reported year.
      // The displayed readings come from the other mat_chroniques join, so the same output row can
      // arise once per mc row before UNION merges identical rows. The final order is survey label,
      // SIRET, codification, then the UGE and sub-UGE identifiers and names, then the pump.
      SQL"""select enq.libelle,
                       case when enq.typeenquete = 1 then enq.annee - 1
                           else enq.annee end,
                       LEX_type_intervenants.libelle,
                       intervenants.nom,
                       intervenants.siret,
                       codification,
                       situ_pompes.libellesite                 point,
                       LEX_TypePrelevement.libelle             typePrelevement,
                       case
                           when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                           else LEX_Nature_ESU.libelle end     naturePrelevement,
                       ai.codecommune,
                       communes.nom,
                       ai.x,
                       ai.y,
                       getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection,
                       parcelle || ' ' || section as           parcelle_Cadastre,
                       parcelle,
                       section,
                       bv.nom                                  bv,
                       uge1.identifiant                        ugeID,
                       uge1.nom                                ugeNom,
                       uge2.identifiant                        sugeID,
                       uge2.nom                                sugeNom,
                       situ_compteurs.libellesite              pompe,
                       mat_divers.code                         compteur,
                       case
                           when mat_chroniques.typemesure = 1 then 'Estimation'
                           else 'Index' end                    typemesure,
                       mat_chroniques.datemesure,
                       mat_chroniques.datefin,
                       mat_chroniques.mesure,
                       coefflecture,
                       aremPump.repartition || '#$pourcent'    repPump,
                       aremCounter.repartition || '#$pourcent' repCounter,
                       apo.profondeur,
                       apo.perimetre_modernise,
                       apo.prescriptions_particulieres
                from agri_enquetes enq
                         inner join agri_declarations_pt_prel on (enq.id = agri_declarations_pt_prel.enqueteid)
                         inner join agri_exploitations
                                    on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                         inner join mat_divers_situations as situ_pompes
                                    on (agri_declarations_pt_prel.codeinstallation = situ_pompes.codesite and
                                        situ_pompes.typesite = 7 and (situ_pompes.datesituation <
                                                                      to_date(concat(enq.annee, '-01-01 00:00:00'),
                                                                              'YYYY-MM-DD HH24:mi:ss') or
                                                                      situ_pompes.datesituation is null) and
                                        (situ_pompes.datefinsituation >=
                                         to_date(concat(enq.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                         situ_pompes.datefinsituation is null))
                         inner join mat_divers_situations as situ_compteurs
                                    on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
                                        (situ_compteurs.datesituation <
                                         to_date(concat(enq.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                         situ_compteurs.datesituation is null) and (situ_compteurs.datefinsituation >= to_date(
                                                concat(enq.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                                                                    situ_compteurs.datefinsituation is null))
                         inner join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                         left join agri_repartition_exploitation_materiel aremPump
                                   on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and
                                       aremPump.typelien = 1)
                         left join agri_repartition_exploitation_materiel aremCounter
                                   on (situ_compteurs.codesite = aremCounter.idelement1 and
                                       situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
                         inner join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                         left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                         inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                         inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                         left join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and mat_chroniques.datemesure >=
                                                                                                    to_timestamp('31/12/' || (enq.annee - 2), 'DD/MM/YYYY') and
                                                      mat_chroniques.datemesure <=
                                                      to_timestamp('31/12/' || (enq.annee), 'DD/MM/YYYY'))
                         left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                         left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                          LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                         left join communes on (ai.codeCommune = communes.codecommune)
                         left join lien_installations_info_geo
                                   on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                         left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
                         left join bassins_versants bv on (bv.codebv = instbv.codebv)
                         left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                         left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                         left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                         left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                   LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                   agri_prel.typeprelevement = 1)
                         left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                   LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                   agri_prel.typeprelevement = 2)
                where enq.id = $idSurvey
                  and exists(select idmateriel
                             from mat_chroniques
                             where idmateriel = mat_divers.id
                               and dateMesure >= to_date(concat((enq.annee - 1), '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                               and datemesure <= to_date(concat(enq.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                             limit 1)
                union
                (select enq.libelle,
                        case when enq.typeenquete = 1 then enq.annee - 1
                             else enq.annee end,
                        LEX_type_intervenants.libelle,
                        intervenants.nom,
                        intervenants.siret,
                        codification,
                        situ_pompes.libellesite              point,
                        LEX_TypePrelevement.libelle          typePrelevement,
                        case
                            when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                            else LEX_Nature_ESU.libelle end  naturePrelevement,
                        ai.codecommune,
                        communes.nom,
                        ai.x,
                        ai.y,
                        getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection,
                        parcelle || ' ' || section as        parcelle_Cadastre,
                        parcelle,
                        section,
                        bv.nom                               bv,
                        uge1.identifiant                     ugeID,
                        uge1.nom                             ugeNom,
                        uge2.identifiant                     sugeID,
                        uge2.nom                             sugeNom,
                        mat_divers.code                      pompe,
                        null,
                        case
                            when mat_chroniques.typemesure = 1 then 'Estimation'
                            else 'Index' end                 typemesure,
                        mat_chroniques.datemesure,
                        mat_chroniques.datefin,
                        mat_chroniques.mesure,
                        null                                 coefflecture,
                        aremPump.repartition || '#$pourcent' repPump,
                        null                                 repCounter,
                        apo.profondeur,
                        apo.perimetre_modernise,
						apo.prescriptions_particulieres
                 from mat_chroniques mc
                          inner join mat_divers on (mc.idmateriel = mat_divers.id)
                          left join mat_divers_situations as situ_pompes
                                    on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                          inner join agri_declarations_pt_prel on (situ_pompes.codesite = agri_declarations_pt_prel.codeinstallation)
                          inner join agri_enquetes enq on (agri_declarations_pt_prel.enqueteid = enq.id)
                          inner join agri_exploitations
                                     on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                          left join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and mat_chroniques.datemesure >=
                                                                                                     to_timestamp('31/12/' || (enq.annee - 2), 'DD/MM/YYYY') and
                                                       mat_chroniques.datemesure <=
                                                       to_timestamp('31/12/' || (enq.annee), 'DD/MM/YYYY'))
                          left join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                          left join agri_repartition_exploitation_materiel aremPump
                                    on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and
                                        aremPump.typelien = 1)
                          left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                          left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                          left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                           LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                          left join communes on (ai.codeCommune = communes.codecommune)
                          left join lien_installations_info_geo
                                    on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                          left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
                          left join bassins_versants bv on (bv.codebv = instbv.codebv)
                          left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                          left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                          left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                         LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                    agri_prel.typeprelevement = 1)
                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                    agri_prel.typeprelevement = 2)
                 where enq.id = $idSurvey
                   and (mc.datemesure is null OR
                        (mc.datemesure >= to_date(concat(enq.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                            AND mc.datemesure <= to_date(concat(enq.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'))))
                order by 1, 5, 6, 19, 20, 21, 22, 23;""".as(domain.agri.ExportConsumptionSurvey.parser.*)
    })

    // Each ExportConsumptionSurvey row maps to one export row, in the order set by the SQL.
    data.map(_.toExportData)
  }

  /**
   * Exports raw meter readings for the given exploitations, optionally bounded by startDate and
   * endDate. Each reading sits next to the point, pump and counter validity dates. Open bounds are
   * replaced by extreme dates so one SQL text serves bounded and unbounded calls. Like
   * getExportSurveyConsosAll, it unions counter-based rows with rows for readings stored on pump
   * equipment, but here typemesure 1 is labelled 'Volume' instead of 'Estimation'.
   */
  override def getExploitationsConsos(idsExploitations: Seq[Long], startDate: Option[DateTime], endDate: Option[DateTime]): Seq[Seq[ExportedData]] = {
    // With no startDate the lower bound is year 1, January 1, at the current time of day, since
    // withDate leaves the time fields of new DateTime() as they are. toDate converts the Joda
    // value to java.util.Date so Anorm can bind it as a parameter in every date comparison of the
    // query.
    val defaultStartDate: Date = startDate.getOrElse(new DateTime().withDate(1, 1, 1)).toDate
    // An absent endDate likewise becomes 1 January 9999 at the current time of day, later than any
    // stored measure date, so each upper-bound test in the query passes when the caller gives no
    // end.
    val defaultEndDate: Date = endDate.getOrElse(new DateTime().withDate(9999, 1, 1)).toDate

    // An empty id list short-circuits to an empty result before any connection is opened. The
    // query's in ($idsExploitations) clause expands the Seq into one placeholder per id, so it
    // only runs with at least one value.
    val data = if (idsExploitations.isEmpty) {
      // Empty here and empty rows from the query both end up as an empty export after the final
      // map.
      Seq.empty
    } else {
      // The connection is opened only in the non-empty case and closed before the rows are
      // formatted, since the block returns the parsed list.
      database.withConnection(implicit c => {
        // Dates nest from point to pump to counter to reading. A point must lie inside the
        // requested range, a pump situation inside the point's dates and a counter situation
        // inside the pump's. Each reading must come after both situation starts, before any
        // situation end and inside the range. With no bounds, a pump installed 2020-03-01 with an
        // open end keeps only readings from that date on. The second branch repeats the chain
        // without counters, leaving counter columns null. Rows sort by codification, point,
        // sub-UGE id, pump start, pump, counter end, measure type and measure date.
        SQL"""select codification,
                       LEX_type_intervenants.libelle,
                       intervenants.nom,
                       intervenants.siret,
                       situ_pompes.libellesite             point,
                       aepp.datedebut                      debutpoint,
                       aepp.datefin                        finpoint,
                       LEX_TypePrelevement.libelle         typePrelevement,
                       case
                           when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                           else LEX_Nature_ESU.libelle end naturePrelevement,
                       aep_installations.codecommune,
                       communes.nom,
                       parcelle || ' ' || section as       parcelle_Cadastre,
                       parcelle,
                       section,
                       bv.nom                              bv,
                       uge1.identifiant                    ugeID,
                       uge1.nom                            ugeNom,
                       uge2.identifiant                    sugeID,
                       uge2.nom                            sugeNom,
                       situ_compteurs.libellesite          pompe,
                       situ_pompes.datesituation           debutpompe,
                       situ_pompes.datefinsituation        finpompe,
                       mat_divers.code                     compteur,
                       situ_compteurs.datesituation        debutcompteur,
                       situ_compteurs.datefinsituation     fincompteur,
                       case
                           when mat_chroniques.typemesure = 1 then 'Volume'
                           else 'Index' end                typemesure,
                       mat_chroniques.datemesure,
                       mat_chroniques.datefin,
                       mat_chroniques.mesure,
                       coefflecture
                from agri_exploitations ae
                         inner join agri_exploitations_points_prelevements aepp on (ae.codeexploitation = aepp.codeexploitation
                                         and (aepp.datedebut is null or aepp.datedebut >= $defaultStartDate)
                                         and (aepp.datefin is null or aepp.datefin <= $defaultEndDate)
                                    )
                         inner join mat_divers_situations as situ_pompes
                                    on (aepp.codeinstallation = situ_pompes.codesite and situ_pompes.typesite = 7 and
                                        (situ_pompes.datesituation is null or situ_pompes.datesituation >= coalesce(aepp.datedebut, $defaultStartDate)) and
                                        (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation <= coalesce(aepp.datefin, $defaultEndDate)))
                         inner join mat_divers_situations as situ_compteurs
                                    on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
                                        (situ_compteurs.datesituation is null or situ_compteurs.datesituation >= coalesce(situ_pompes.datesituation, $defaultStartDate)) and
                                        (situ_compteurs.datefinsituation is null or situ_compteurs.datefinsituation <= coalesce(situ_pompes.datefinsituation, $defaultEndDate)))
                         inner join agri_prel on (agri_prel.codeInstallation = aepp.codeInstallation)
                         inner join aep_installations on (aep_installations.codeInstallation = agri_prel.codeinstallation)
                         inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                         inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                         inner join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and
                                                       (mat_chroniques.datemesure >= coalesce(situ_pompes.datesituation, $defaultStartDate) and
                                                        mat_chroniques.datemesure >= coalesce(situ_compteurs.datesituation, $defaultStartDate) and
                                                        (situ_pompes.datefinsituation is null or mat_chroniques.datemesure <= situ_pompes.datefinsituation) and
                                                        (situ_compteurs.datefinsituation is null or mat_chroniques.datemesure <= situ_compteurs.datefinsituation)
                                                        and mat_chroniques.datemesure >= $defaultStartDate
                                                        and mat_chroniques.datemesure <= $defaultEndDate
                                                    ))
                         left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                         left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                          LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                         left join communes on (aep_installations.codeCommune = communes.codecommune)
                         left join lien_installations_info_geo
                                   on (aep_installations.codeinstallation = lien_installations_info_geo.codeinstallation)
                         left join agri_prel instbv on (aep_installations.codeinstallation = instbv.codeinstallation)
                         left join bassins_versants bv on (bv.codebv = instbv.codebv)
                         left join aep_uge uge1 on (aep_installations.codeuge = uge1.codeuge)
                         left join aep_uge uge2 on (aep_installations.codesousuge = uge2.codeuge)
                         left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                         left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                   LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                   agri_prel.typeprelevement = 1)
                         left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                   LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                   agri_prel.typeprelevement = 2)
                where ae.codeexploitation in ($idsExploitations)
                union
                (select codification,
                        LEX_type_intervenants.libelle,
                        intervenants.nom,
                        intervenants.siret,
                        situ_pompes.libellesite             point,
                        aepp.datedebut                      debutpoint,
                        aepp.datefin                        finpoint,
                        LEX_TypePrelevement.libelle         typePrelevement,
                        case
                            when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                            else LEX_Nature_ESU.libelle end naturePrelevement,
                        aep_installations.codecommune,
                        communes.nom,
                        parcelle || ' ' || section as       parcelle_Cadastre,
                        parcelle,
                        section,
                        bv.nom                              bv,
                        uge1.identifiant                    ugeID,
                        uge1.nom                            ugeNom,
                        uge2.identifiant                    sugeID,
                        uge2.nom                            sugeNom,
                        mat_divers.code                     pompe,
                        situ_pompes.datesituation           debutpompe,
                        situ_pompes.datefinsituation        finpompe,
                        null                                compteur,
                        null                                debutcompteur,
                        null                                fincompteur,
                        case
                            when mat_chroniques.typemesure = 1 then 'Volume'
                            else 'Index' end                typemesure,
                        mat_chroniques.datemesure,
                        mat_chroniques.datefin,
                        mat_chroniques.mesure,
                        null
                 from agri_exploitations ae
                          inner join agri_exploitations_points_prelevements aepp on (ae.codeexploitation = aepp.codeexploitation
                                        and (aepp.datedebut is null or aepp.datedebut >= $defaultStartDate)
                                        and (aepp.datefin is null or aepp.datefin <= $defaultEndDate)
                                    )
                          inner join mat_divers_situations as situ_pompes
                                     on (aepp.codeinstallation = situ_pompes.codesite and situ_pompes.typesite = 7 and
                                         (situ_pompes.datesituation is null or situ_pompes.datesituation >= coalesce(aepp.datedebut, $defaultStartDate)) and
                                         (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation <= coalesce(aepp.datefin, $defaultEndDate)))
                          inner join agri_prel on (agri_prel.codeInstallation = aepp.codeInstallation)
                          inner join aep_installations on (aep_installations.codeInstallation = agri_prel.codeinstallation)
                          inner join mat_divers on (situ_pompes.id = mat_divers.id)
                          inner join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and
                                                        (mat_chroniques.datemesure >= coalesce(situ_pompes.datesituation, $defaultStartDate)
                                                       and (situ_pompes.datefinsituation is null or mat_chroniques.datemesure <= situ_pompes.datefinsituation)
                                                       and mat_chroniques.datemesure >= $defaultStartDate
                                                       and mat_chroniques.datemesure <= $defaultEndDate
                                                     ))
                          left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                           LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                          left join communes on (aep_installations.codeCommune = communes.codecommune)
                          left join lien_installations_info_geo
                                    on (aep_installations.codeinstallation = lien_installations_info_geo.codeinstallation)
                          left join agri_prel instbv on (aep_installations.codeinstallation = instbv.codeinstallation)
                          left join bassins_versants bv on (bv.codebv = instbv.codebv)
                          left join aep_uge uge1 on (aep_installations.codeuge = uge1.codeuge)
                          left join aep_uge uge2 on (aep_installations.codesousuge = uge2.codeuge)
                          left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                         LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                    agri_prel.typeprelevement = 1)
                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                    agri_prel.typeprelevement = 2)
                 where ae.codeexploitation in ($idsExploitations))
                order by 1, 5, 18, 21, 20, 25, 26, 27;""".as(domain.agri.ExportConsumptionExploitation.parser.*)
      })
    }

    // Either branch ends here; each ExportConsumptionExploitation row becomes one export row and
    // an empty input gives an empty export.
    data.map(_.toExportData)
  }

  /**
   * Builds the real-usage export for one survey. Per exploitation and declared point it reports
   * the requested, attributed and authorised volumes for the reported year and the current
   * campaign's usage volumes. It also lists pumps and counters with their monthly indexes,
   * reservoirs and declaration comments. The SQL works in layers: datas reads one row per meter
   * with its readings, and datasSummed aggregates meters per point. datasBis cleans the index
   * strings and adds reservoirs, and the outer query sums agri_prel_volumes per point for the
   * reported year.
   */
  override def getExportSurveyUsagesReal(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // pourcentLike is spliced raw into LIKE patterns as '%, %'. It matches any text containing ',
    // ', which is how the query recognises an index cell that string_agg built from more than one
    // meter and therefore must keep whole.
    val pourcentLike = "%, %"
    // statutActuel maps the point's codeetat 1, 2, 3 to 'Utilisé', 'Non utilisé', 'Cloturé'.
    // statutEnquete maps the survey codeetat to 'Utilisé', 'A clôturer', 'Ajourné'. Anything else
    // becomes 'Statut inconnu'. volumedemandeannuel sums forecasts of the reported year outside
    // the current campaign. volirrig uses idusage 7 and volantigel idusage 3 of the current
    // campaign. volautre and autresusages gather every other usage with its descriptions.
    // Reservoirs are aggregated per installation before joining, so their identifiers and
    // capacities do not multiply the point rows.
    val data = database.withConnection(implicit c => {
      // Each meter cell starts as code || ' : ' || reading, which is null when no reading exists.
      // premierIndex takes the highest reading of the year two before the survey, indexJuin the
      // lowest June reading of the reported year, and July to October and dernierIndex the highest
      // readings. A single-meter cell is stripped with right(x, -position(' : ') - 2): for 'C12 :
      // 345' position is 4, so right drops the first 6 characters, leaving '345'. Cells aggregated
      // from several meters contain ', ' and stay whole. materiels columns show codes only when
      // their index exists.
      SQL"""select enquete,
                   annee,
                   codification,
                   nomIntervenant,
                   siretIntervenant,
                   typeStructure,
                   datasBis.identifiant,
                   codeCommune,
                   nomCommune,
                   localisation,
                   parcelle_Cadastre,
                   parcelle,
                   section,
                   bv,
                   idUGE,
                   nomUGE,
                   idSousUGE,
                   nomSousUGE,
                   aquifere,
                   x,
                   y,
                   typeprojection,
                   typePrelevement,
                   naturePrelevement,
                   statutActuel,
                   statutEnquete,
                   volumedemandeannuel,
                   sum(apv.volumeattribue)       as volumeattribue,
                   sum(apv.volumeattribueetiage) as volumeattribueetiage,
                   sum(apv.volumeautorise)       as volumeautorise,
                   sum(apv.volumeautorisetiage)  as volumeautorisetiage,
                   volantigel,
                   volirrigannuel,
                   volirrigetiage,
                   volautre,
                   autresusages,
                   pompes,
                   repPumps,
                   materielsPremier,
                   repCounters,
                   premierIndex,
                   materielsJuin,
                   indexJuin,
                   materielsJuil,
                   indexJuil,
                   materielsAout,
                   indexAout,
                   materielsSept,
                   indexSept,
                   materielsOct,
                   indexOct,
                   materielsDernier,
                   dernierIndex,
                   retenuesID,
                   retenuesTypes,
                   retenue,
                   commentairesDecla,
                   profondeur,
                   perimetre_modernise,
                   prescriptions_particulieres
            from (select enquete,
                         annee,
                         codeexploitation,
                         codification,
                         nomIntervenant,
                         siretIntervenant,
                         typeStructure,
                         datasSummed.codeinstallation as codeinstallation,
                         datasSummed.identifiant,
                         codeCommune,
                         nomCommune,
                         localisation,
                         parcelle_Cadastre,
                         parcelle,
                         section,
                         bv,
                         idUGE,
                         nomUGE,
                         idSousUGE,
                         nomSousUGE,
                         aquifere,
                         x,
                         y,
                         typeprojection,
                         typePrelevement,
                         naturePrelevement,
                         statutActuel,
                         statutEnquete,
                         volumedemandeannuel,
                         volantigel,
                         volirrigannuel,
                         volirrigetiage,
                         volautre,
                         autresusages,
                         pompes,
                         repPumps,
                         case
                             when premierIndex is null then null
                             else materielsPremier
                             END                         materielsPremier,
                         repCounters,
                         case
                             when premierIndex like '#$pourcentLike' then premierIndex
                             else right(premierIndex, position(' : ' in premierIndex) * -1 - 2)
                             END                         premierIndex,
                         case
                             when indexJuin is null then null
                             else materielsJuin
                             END                         materielsJuin,
                         case
                             when indexJuin like '#$pourcentLike' then indexJuin
                             else right(indexJuin, position(' : ' in indexJuin) * -1 - 2)
                             END                         indexJuin,
                         case
                             when indexJuil is null then null
                             else materielsJuil
                             END                         materielsJuil,
                         case
                             when indexJuil like '#$pourcentLike' then indexJuil
                             else right(indexJuil, position(' : ' in indexJuil) * -1 - 2)
                             END                         indexJuil,
                         case
                             when indexAout is null then null
                             else materielsAout
                             END                         materielsAout,
                         case
                             when indexAout like '#$pourcentLike' then indexAout
                             else right(indexAout, position(' : ' in indexAout) * -1 - 2)
                             END                         indexAout,
                         case
                             when indexSept is null then null
                             else materielsSept
                             END                         materielsSept,
                         case
                             when indexSept like '#$pourcentLike' then indexSept
                             else right(indexSept, position(' : ' in indexSept) * -1 - 2)
                             END                         indexSept,
                         case
                             when indexOct is null then null
                             else materielsOct
                             END                         materielsOct,
                         case
                             when indexOct like '#$pourcentLike' then indexOct
                             else right(indexOct, position(' : ' in indexOct) * -1 - 2)
                             END                         indexOct,
                         case
                             when dernierIndex is null then null
                             else materielsDernier
                             END                         materielsDernier,
                         case
                             when dernierIndex like '#$pourcentLike' then dernierIndex
                             else right(dernierIndex, position(' : ' in dernierIndex) * -1 - 2)
                             END                         dernierIndex,
                         apr.ids                        retenuesID,
                         apr.typesRetenues              retenuesTypes,
                         apr.sum                        retenue,
                         commentairesDecla,
                         profondeur,
                         perimetre_modernise,
                         prescriptions_particulieres
                  from (select enquete,
                               annee,
                               codification,
                               nomIntervenant,
                               siretIntervenant,
                               typeStructure,
                               identifiant,
                               codeCommune,
                               nomCommune,
                               localisation,
                               parcelle_Cadastre,
                               parcelle,
                               section,
                               bv,
                               idUGE,
                               nomUGE,
                               idSousUGE,
                               nomSousUGE,
                               aquifere,
                               x,
                               y,
                               typeprojection,
                               typePrelevement,
                               naturePrelevement,
                               statutActuel,
                               statutEnquete,
                               volumedemandeannuel,
                               volirrigannuel,
                               volirrigetiage,
                               volantigel,
                               volautre,
                               autresusages,
                               string_agg(distinct pompe, ', ')                                               pompes,
                               string_agg(distinct repPump, ', ')                                             repPumps,
                               string_agg(distinct left(premierIndex, position(' : ' in premierIndex)), ', ') materielsPremier,
                               string_agg(distinct repCounter, ', ')                                          repCounters,
                               string_agg(distinct premierIndex, ', ')                                        premierIndex,
                               string_agg(distinct left(indexJuin, position(' : ' in indexJuin)), ', ')       materielsJuin,
                               string_agg(distinct indexJuin, ', ')                                           indexJuin,
                               string_agg(distinct left(materiel, position(' : ' in indexJuil)), ', ')        materielsJuil,
                               string_agg(distinct indexJuil, ', ')                                           indexJuil,
                               string_agg(distinct left(materiel, position(' : ' in indexAout)), ', ')        materielsAout,
                               string_agg(distinct indexAout, ', ')                                           indexAout,
                               string_agg(distinct left(materiel, position(' : ' in indexSept)), ', ')        materielsSept,
                               string_agg(distinct indexSept, ', ')                                           indexSept,
                               string_agg(distinct left(materiel, position(' : ' in indexOct)), ', ')         materielsOct,
                               string_agg(distinct indexOct, ', ')                                            indexOct,
                               string_agg(distinct left(materiel, position(' : ' in dernierIndex)), ', ')     materielsDernier,
                               string_agg(distinct dernierIndex, ', ')                                        dernierIndex,
                               commentairesDecla,
                               datas.codeexploitation,
                               datas.codeinstallation,
                               datas.profondeur,
                               datas.perimetre_modernise,
                               datas.prescriptions_particulieres
                        from (select distinct agri_enquetes.libelle                                    enquete,
                                              agri_enquetes.annee - 1                                  annee,
                                              ae.codeexploitation,
                                              ae.codification,
                                              intervenants.nom                                         nomIntervenant,
                                              intervenants.siret                                       siretIntervenant,
                                              getsandrelabel('INTERVENANTS.TYPE_STRUCTURE',
                                                             cast(intervenants.typestructure as int))  typeStructure,
                                              ai.codeinstallation,
                                              ai.identifiant,
                                              ai.codecommune                                           codeCommune,
                                              communes.nom                                             nomCommune,
                                              ai.localisation,
                                              parcelle || ' ' || section as                            parcelle_Cadastre,
                                              parcelle,
                                              section,
                                              bv.nom                                                   bv,
                                              uge1.identifiant                                         idUGE,
                                              uge1.nom                                                 nomUGE,
                                              uge2.identifiant                                         idSousUGE,
                                              uge2.nom                                                 nomSousUGE,
                                              aquiferes.libelle                                        aquifere,
                                              ai.x,
                                              ai.y,
                                              getsandrelabel('PIEZOMETRES.TYPEPROJECTION',
                                                             cast(ai.typeprojection as int))           typeprojection,
                                              getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT',
                                                             agri_prel.typeprelevement)                typePrelevement,
                                              case
                                                  when agri_prel.typeprelevement = 1 then getsandrelabel(
                                                          'PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                          cast(agri_prel.natureprelevement as int))
                                                  else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                      agri_prel.natureprelevement) end naturePrelevement,
                                              case
                                                  when aepp.codeetat = 1 then 'Utilisé'
                                                  when aepp.codeetat = 2 then 'Non utilisé'
                                                  when aepp.codeetat = 3 then 'Cloturé'
                                                  else 'Statut inconnu' end                            statutActuel,
                                              case
                                                  when adpp.codeetat = 1 then 'Utilisé'
                                                  when adpp.codeetat = 2 then 'A clôturer'
                                                  when adpp.codeetat = 3 then 'Ajourné'
                                                  else 'Statut inconnu' end                            statutEnquete,
                                              demande.volumedemandeannuel                              volumedemandeannuel,
                                              usage_irrigation.volannuel                               volirrigannuel,
                                              usage_irrigation.voletiage                               volirrigetiage,
                                              usage_antigel.volantigel,
                                              usage_autre.volautre,
                                              usage_autre.labels                                       autresusages,
                                              situ_compteurs.libellesite                               pompe,
                                              aremPump.repartition || '#$pourcent'                             repPump,
                                              aremCounter.repartition || '#$pourcent'                          repCounter,
                                              mat_divers.code                                          materiel,
                                              mat_divers.code || ' : ' || max(premierIndex.mesure)     premierIndex,
                                              mat_divers.code || ' : ' || min(indexJuin.mesure)        indexJuin,
                                              mat_divers.code || ' : ' || max(indexJuil.mesure)        indexJuil,
                                              mat_divers.code || ' : ' || max(indexAout.mesure)        indexAout,
                                              mat_divers.code || ' : ' || max(indexSept.mesure)        indexSept,
                                              mat_divers.code || ' : ' || max(indexOct.mesure)         indexOct,
                                              mat_divers.code || ' : ' || max(dernierIndex.mesure)     dernierIndex,
                                              ad.commentaires                                          commentairesDecla,
                                              apup.idusageprevi                                        idusageprevi,
                                              apo.profondeur,
                                              apo.perimetre_modernise,
                                              apo.prescriptions_particulieres
                              from agri_exploitations_points_prelevements aepp
                                       left join agri_declarations_pt_prel adpp
                                                 on (adpp.codeexploitation = aepp.codeexploitation and
                                                     aepp.codeinstallation = adpp.codeinstallation and
                                                     adpp.enqueteid = $idSurvey)
                                       left join agri_enquetes on (agri_enquetes.id = $idSurvey)
                                       inner join agri_declarations ad
                                                  on (aepp.codeexploitation = ad.codeexploitation and ad.enqueteid = $idSurvey)
                                       left join agri_prel_usages_previ apup
                                                 on (apup.codeinstallation = adpp.codeinstallation and
                                                     apup.anneeencours is not true and
                                                     apup.anneedemande = agri_enquetes.annee - 1)
                                       inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation)
                                       left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                       left join agri_usages on (apup.idusage = agri_usages.idusage)
                                       left join agri_exploitations ae on (aepp.codeexploitation = ae.codeexploitation)
                                       left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                                       left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                       left join communes on (ai.codeCommune = communes.codecommune)
                                       left join lien_installations_info_geo
                                                 on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                       left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                                       left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                       left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                       left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel) volumedemandeannuel
                                                  from agri_prel_usages_previ
                                                           inner join agri_enquetes on (agri_enquetes.id = $idSurvey)
                                                  where anneedemande = agri_enquetes.annee - 1
                                                    and anneeencours is not true
                                                  group by codeinstallation, idexploitation) demande
                                                 on (demande.codeinstallation = agri_prel.codeinstallation and
                                                     demande.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel) volannuel,
                                                         sum(volumeetiage)        voletiage
                                                  from agri_prel_usages_previ
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and idusage = 7
                                                  group by codeinstallation, idexploitation) usage_irrigation
                                                 on (usage_irrigation.codeinstallation = agri_prel.codeinstallation and
                                                     usage_irrigation.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation, idexploitation, sum(volumedemandeannuel) volantigel
                                                  from agri_prel_usages_previ
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and idusage = 3
                                                  group by codeinstallation, idexploitation) usage_antigel
                                                 on (usage_antigel.codeinstallation = agri_prel.codeinstallation and
                                                     usage_antigel.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel)                  volautre,
                                                         string_agg(agri_usages.description, ', ') labels
                                                  from agri_prel_usages_previ apup2
                                                           inner join agri_usages on (apup2.idusage = agri_usages.idusage)
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and apup2.idusage not in (3, 7)
                                                  group by codeinstallation, idexploitation) usage_autre
                                                 on (usage_autre.codeinstallation = agri_prel.codeinstallation and
                                                     usage_autre.idexploitation = ae.codeexploitation)
                                       left join mat_divers_situations as situ_pompes
                                                 on (situ_pompes.codesite = adpp.codeinstallation and
                                                     situ_pompes.typesite = 7
                                                     and
                                                     (situ_pompes.dateSituation <=
                                                      to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                      situ_pompes.dateSituation is null)
                                                     and (situ_pompes.dateFinSituation >=
                                                          to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                          situ_pompes.dateFinSituation is null)
                                                     )
                                       left join mat_divers_situations as situ_compteurs
                                                 on (situ_compteurs.codeSite = situ_pompes.id and situ_compteurs.typesite = 8
                                                     and
                                                     (situ_compteurs.dateSituation <=
                                                      to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                      situ_compteurs.dateSituation is null)
                                                     and (situ_compteurs.dateFinSituation >=
                                                          to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                          situ_compteurs.dateFinSituation is null)
                                                     )
                                       left join mat_divers on (situ_compteurs.id = mat_divers.id)
                                       left join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                                       left join agri_repartition_exploitation_materiel aremPump
                                                 on (situ_pompes.codesite = aremPump.idelement1 and
                                                     situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1)
                                       left join agri_repartition_exploitation_materiel aremCounter
                                                 on (situ_compteurs.codesite = aremCounter.idelement1 and
                                                     situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
                                       left join mat_chroniques premierIndex on (
                                      premierIndex.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from premierIndex.datemesure) = agri_enquetes.annee - 2
                                  )
                                       left join mat_chroniques indexJuin on (
                                      indexJuin.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexJuin.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexJuin.datemesure) = 6
                                  )
                                       left join mat_chroniques indexJuil on (
                                      indexJuil.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexJuil.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexJuil.datemesure) = 7
                                  )
                                       left join mat_chroniques indexAout on (
                                      indexAout.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexAout.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexAout.datemesure) = 8
                                  )
                                       left join mat_chroniques indexSept on (
                                      indexSept.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexSept.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexSept.datemesure) = 9
                                  )
                                       left join mat_chroniques indexOct on (
                                      indexOct.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexOct.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexOct.datemesure) = 10
                                  )
                                       left join mat_chroniques dernierIndex on (
                                      dernierIndex.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from dernierIndex.datemesure) = agri_enquetes.annee - 1
                                  )
                              group by 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                                       26, 27,
                                       28, 29, 30, 31, 32, 33, 34, 35, 36, 37, autresusages, pompe, repPump, repCounter,
                                       mat_divers.code, commentairesDecla, apup.idusageprevi, apo.profondeur,
                                       apo.perimetre_modernise, apo.prescriptions_particulieres
                              order by 4, 9)
                                 as datas
                                 left join agri_prel_volumes apv
                                           on (apv.codeinstallation = datas.codeinstallation and
                                               apv.idexploitation = datas.codeexploitation and
                                               apv.idusageprevi = datas.idusageprevi and
                                               apv.anneedemande = datas.annee)
                        group by enquete, annee, codeexploitation, codification, nomIntervenant, siretIntervenant, typeStructure,
                                 datas.codeinstallation, identifiant, codeCommune,
                                 nomCommune, localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE,
                                 nomSousUGE, aquifere, x, y, typeprojection, typePrelevement, naturePrelevement,
                                 volumedemandeannuel, statutActuel,
                                 statutEnquete, volirrigannuel, datas.idusageprevi, volirrigetiage, volantigel, volautre,
                                 autresusages, commentairesDecla, profondeur, perimetre_modernise, prescriptions_particulieres
                        order by 3, 7) as datasSummed
                           left join (select r.codeinstallation,
                                             string_agg(distinct r.identifiant, ', ') ids,
                                             string_agg(distinct art.nom, ', ')       typesRetenues,
                                             sum(r.capacite)                          sum
                                      from agri_prel_reservoirs r
                                               left join agri_retenues_types art on (art.id = r.typereservoir)
                                      group by r.codeinstallation) apr on (datasSummed.codeinstallation = apr.codeinstallation)
                  group by enquete, annee, codification, codeexploitation, nomIntervenant, siretIntervenant, typeStructure,
                           datasSummed.codeinstallation, datasSummed.identifiant, codeCommune,
                           nomCommune, localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE, nomSousUGE,
                           aquifere,
                           x, y, typeprojection, typePrelevement, naturePrelevement, volumedemandeannuel,
                           statutActuel, statutEnquete, volirrigannuel, volirrigetiage, volantigel, volautre,
                           autresusages, materielsPremier, materielsJuin, materielsJuil, materielsAout, materielsSept, materielsOct,
                           materielsDernier, premierIndex, indexJuin, indexJuil, indexAout, indexSept, indexOct, dernierIndex,
                           commentairesDecla, apr.ids, apr.typesRetenues, apr.sum,
                           pompes, repPumps, repCounters, profondeur, perimetre_modernise, prescriptions_particulieres
                  order by 4, 7) datasBis
                     left join agri_prel_volumes apv
                               on (apv.idexploitation = datasBis.codeexploitation and
                                   apv.codeinstallation = datasBis.codeinstallation and
                                   apv.anneedemande = datasBis.annee)
            group by enquete, annee, codification, nomIntervenant, siretIntervenant, typeStructure, datasBis.identifiant,
                     codeCommune,
                     nomCommune,
                     localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE, nomSousUGE, aquifere, x, y,
                     typeprojection, typePrelevement, naturePrelevement, volumedemandeannuel,
                     statutActuel, statutEnquete, volirrigannuel, volirrigetiage, volantigel, volautre,
                     autresusages, materielsPremier, materielsJuin, materielsJuil, materielsAout, materielsSept, materielsOct,
                     materielsDernier, premierIndex, indexJuin, indexJuil, indexAout, indexSept, indexOct, dernierIndex,
                     commentairesDecla,
                     pompes, repPumps, repCounters, retenuesID, retenuesTypes, retenue, apv.anneedemande, profondeur,
                     perimetre_modernise, prescriptions_particulieres;""".as(domain.agri.ExportSurveyUsagesReal.parser.*)
    })

    // Each ExportSurveyUsagesReal row becomes one export row. The outermost select ends with group
    // by and no order by, so the row order is whatever the database returns after grouping.
    data.map(_.toExportData)
  }

  /**
   * Lists the survey's exploitations that declared points in use (codeetat 1) but did not attach a
   * forecast usage outside the current campaign to each of them. nbPointsUtilisés counts distinct
   * declared points and nbPointsAvecUsages those with at least one such usage. A holder with 5
   * used points and 3 with usages reports 2 points without usages, and one with no gap is left
   * out. Only exploitations that have a declaration for the survey are kept.
   */
  override def getExportSurveyNoUses(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // The single survey id is bound into every in (...) clause as one parameter, so each of these
    // lists holds exactly one value.
    val data = database.withConnection(implicit c => {
      // avancement is computed as (coalesce(derniereetape, 0) * 100) / 4 inside the subquery and
      // only gets the pourcent suffix outside it, so grouping works on the number. group by 1 to 7
      // collapses the joined usage rows per exploitation, while count(distinct …) keeps the point
      // counts exact despite the fan-out. The name and commune come from the manager's
      // intervenants record, not from the points.
      SQL"""select ID_Usager_OUGC_84,
                        Nom_Usager_OUGC_84,
                        Code_INSEE_Commune,
                        Nom_Commune,
                        annee_enquete,
                        avancement || '#$pourcent' as avancement,
                        nbPointsUtilisés,
                        nbPointsUtilisés - nbPointsAvecUsages as nbPointsSansUsages
                 from (select aeq.annee as annee_enquete,
                              ae.codeexploitation,
                              ae.codification as ID_Usager_OUGC_84,
                              i.nom as Nom_Usager_OUGC_84,
                              c.codecommune as Code_INSEE_Commune,
                              c.nom as Nom_Commune,
                              (coalesce(ad.derniereetape, 0) * 100) / 4 as avancement,
                              count(distinct adpp.codeinstallation) nbPointsUtilisés,
                              count(distinct apup.codeinstallation) nbPointsAvecUsages
                       from agri_declarations_pt_prel adpp
                                left join agri_exploitations ae on (adpp.codeexploitation = ae.codeexploitation)
                                left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid in ($idSurvey))
                                left join intervenants i on (ae.codegestionnaire = i.codeintervenant)
                                left join communes c on (c.codecommune = i.codecommune)
                                left join agri_prel_usages_previ apup on (apup.codeinstallation = adpp.codeinstallation and
                                                                          apup.idexploitation = adpp.codeexploitation and
                                                                          apup.anneeencours is not true and
                                                                          apup.enqueteid in ($idSurvey))
                                left join agri_enquetes aeq on (aeq.id = adpp.enqueteid)
                       where adpp.codeetat = 1
                         and adpp.enqueteid in ($idSurvey)
                       group by 1, 2, 3, 4, 5, 6, 7
                       order by 2) as datas
                 where nbPointsUtilisés - nbPointsAvecUsages > 0
                   and datas.codeexploitation in (select ad.codeexploitation from agri_declarations ad where ad.enqueteid in ($idSurvey));""".as(domain.agri.ExportSurveyNoUses.parser.*)
    })

    // Each ExportSurveyNoUses row becomes one export row. The outer select has no order by of its
    // own, so the subquery's ordering is not guaranteed to reach the output.
    data.map(_.toExportData)
  }

  /**
   * Builds a wide history table from startYear to endYear inclusive, one row per exploitation and
   * withdrawal point. Each year adds five numeric cells: consumption, attributed, attributed
   * low-water, authorised and authorised low-water volumes. Descriptive data and volumes come from
   * one query and consumption from one query per year. Both are matched in memory on an
   * exploitation/installation key. When startYear exceeds endYear, no consumption query runs and
   * the rows carry only descriptive fields.
   */
  override def getExportVolumesHisto(startYear: Int, endYear: Int): Seq[Seq[ExportedData]] = {
    // This first query returns one row per point and year with summed volumes. A point with no
    // volume in the range still appears once with a null year, because agri_prel_volumes is
    // left-joined. Points are kept when their start is on or after 1 January of startYear and
    // their end on or before 31 December of endYear, open ends included. The connection is
    // released as soon as the rows are parsed.
    val dataVolumesHisto: Seq[ExportVolumesHisto] = database.withConnection(implicit c => {
      // startYear and endYear are spliced raw into the date strings and bound as parameters in the
      // volume range. startYear 2020 and endYear 2022 give '01/01/2020' and '31/12/2022' and keep
      // volume years 2020 to 2022. Grouping on the 24 descriptive columns plus anneedemande sums
      // volumes per point and year. The nature label uses a generic lookup when typeprelevement is
      // neither 1 nor 2. The intervenants join is inner, so exploitations without a manager record
      // are absent.
      SQL"""select datas.*,
                       apv.anneedemande              annee,
                       sum(apv.volumeattribue)       volumeattribue,
                       sum(apv.volumeattribueetiage) volumeattribueetiage,
                       sum(apv.volumeautorise)       volumeautorise,
                       sum(apv.volumeautorisetiage)  volumeautorisetiage
                from (select ae.codeexploitation,
                             codification,
                             getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', intervenants.typeStructure::int)    typestructure,
                             intervenants.nom,
                             intervenants.siret,
                             aepp.codeinstallation,
                             ai.identifiant                                                                    point,
                             aepp.datedebut                                                                    debutpoint,
                             aepp.datefin                                                                      finpoint,
                             getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', ap.typeprelevement)                  typePrelevement,
                             case
                                 when ap.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                                 ap.natureprelevement)
                                 when ap.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                                 ap.natureprelevement)
                                 else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', ap.natureprelevement) end naturePrelevement,
                             ai.codecommune,
                             communes.nom                                                                      commune,
                             ai.x,
                             ai.y,
                             getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int)              typeprojection,
                             parcelle || ' ' || section as                                                     parcelle_Cadastre,
                             parcelle,
                             section,
                             bv.nom                                                                            bv,
                             uge1.identifiant                                                                  ugeID,
                             uge1.nom                                                                          ugeNom,
                             uge2.identifiant                                                                  sugeID,
                             uge2.nom                                                                          sugeNom
                      from agri_exploitations_points_prelevements aepp
                               inner join agri_exploitations ae on (ae.codeexploitation = aepp.codeexploitation)
                               inner join aep_installations ai on (ai.codeInstallation = aepp.codeinstallation)
                               left join agri_prel ap on (ap.codeInstallation = aepp.codeInstallation)
                               inner join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                               left join communes on (ai.codeCommune = communes.codecommune)
                               left join lien_installations_info_geo
                                         on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                               left join bassins_versants bv on (bv.codebv = ap.codebv)
                               left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                               left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                      where (aepp.datedebut is null or aepp.datedebut >= to_date('01/01/#$startYear', 'DD/MM/YYYY'))
                        and (aepp.datefin is null or aepp.datefin <= to_date('31/12/#$endYear', 'DD/MM/YYYY'))
                      order by ae.codification, point) datas
                         left join agri_prel_volumes apv on (apv.idexploitation = datas.codeexploitation and
                                                             datas.codeinstallation = apv.codeinstallation and apv.anneedemande >= $startYear and apv.anneedemande <= $endYear)
                group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25 order by 2,7;""".as(ExportVolumesHisto.parser.*)
    })
    // The key joins the exploitation and installation ids with '/', gathering the per-year rows of
    // one point into one group. groupBy never produces an empty group, which later lets the code
    // take head safely.
    val groupedVolumesByExploitAndInst = dataVolumesHisto
      .groupBy(d => d.idExploitation + "/" + d.idInstallation)

    // keys drives the output: one exported row per key. Rows come out in the iteration order of
    // the grouped Map, which Scala's groupBy does not tie to the SQL order by.
    val keys: Seq[String] = groupedVolumesByExploitAndInst.keySet.toSeq

    // Consumptions are computed year by year in a single transaction
    var datasConsosHisto: ListBuffer[ExportConsosHisto] = ListBuffer.empty
    // withTransaction commits when the block ends and rolls back if a query throws; since the
    // block only reads, its effect is to run every yearly query on one connection. The buffer
    // declared just above is the only state carried across iterations.
    database.withTransaction(implicit c => {
      // The range is inclusive: 2020 to 2022 runs three queries, one per year, each bound to that
      // year.
      for (year <- startYear to endYear) {
        // For each point active during the year, conso sums f_calc_volume_reel over the counter
        // with its reading coefficient plus the same function over the pump with coefficient 1.
        // Both calls cover 31 January to 1 December of that year. The inner joins on mat_divers
        // for both situations mean a point is reported only with a pump and a counter whose
        // manager is empty or matches the exploitation's. The year is bound in the select and
        // spliced raw into the date strings. Rows are grouped per exploitation and installation.
        val consos = SQL"""select $year               annee,
                           aepp.codeexploitation,
                           aepp.codeinstallation,
                           sum(f_calc_volume_reel(
                                       situ_compteurs.id,
                                       coefflecture,
                                       to_date('31/01/#$year', 'DD/MM/YYYY'),
                                       6,
                                       to_date('01/12/#$year', 'DD/MM/YYYY'),
                                       4
                               ) + f_calc_volume_reel(
                                       situ_pompes.id,
                                       1,
                                       to_date('31/01/#$year', 'DD/MM/YYYY'),
                                       6,
                                       to_date('01/12/#$year', 'DD/MM/YYYY'),
                                       4
                                   )) :: real conso
                    from agri_exploitations_points_prelevements aepp
                             inner join agri_exploitations ae on (ae.codeexploitation = aepp.codeexploitation)
                             left join mat_divers_situations as situ_pompes
                                       on (aepp.codeinstallation = situ_pompes.codesite and
                                           situ_pompes.typesite = 7 and
                                           (situ_pompes.datesituation < to_date('31/12/#$year', 'DD/MM/YYYY') OR
                                            situ_pompes.datesituation is null) and
                                           (situ_pompes.datefinsituation >= to_date('01/01/#$year', 'DD/MM/YYYY') OR
                                            situ_pompes.datefinsituation is null))
                             left join mat_divers_situations as situ_compteurs
                                       on (situ_pompes.id = situ_compteurs.codesite and
                                           situ_compteurs.typesite = 8 and
                                           (situ_compteurs.datesituation <= to_date('31/12/#$year', 'DD/MM/YYYY') OR
                                            situ_compteurs.datesituation is null) and
                                           (situ_compteurs.datefinsituation >= to_date('01/01/#$year', 'DD/MM/YYYY') OR
                                            situ_compteurs.datefinsituation is null))
                             inner join mat_divers mdp on (situ_pompes.id = mdp.id and (mdp.codegestionnaire is null or mdp.codegestionnaire = ae.codegestionnaire))
                             inner join mat_divers mdc on (situ_compteurs.id = mdc.id and (mdc.codegestionnaire is null or mdc.codegestionnaire = ae.codegestionnaire))
                             left join mat_comptages on (situ_compteurs.id = mat_comptages.codeinstallation)
                    where (aepp.datedebut is null or aepp.datedebut <= to_date('31/12/#$year', 'DD/MM/YYYY'))
                      and (aepp.datefin is null or aepp.datefin >= to_date('01/01/#$year', 'DD/MM/YYYY'))
                    group by annee, aepp.codeexploitation, aepp.codeinstallation
                    order by annee, codeexploitation, codeinstallation;""".as(ExportConsosHisto.parser.*)
        // ++ builds a new buffer holding the earlier years followed by this year's rows and
        // reassigns the var. After the loop it holds every year's rows in year order.
        datasConsosHisto = datasConsosHisto ++ consos
      }
    })
    // Same key format as the volume groups, so a point's consumption rows are found by string
    // equality. A point present only in the consumption results is never looked up and is
    // therefore never exported.
    val groupedConsosByExploitAndInst = datasConsosHisto
      .groupBy(d => d.idExploitation + "/" + d.idInstallation)

    // For each key the volume group always exists, since keys come from it. A missing consumption
    // group defaults to an empty buffer, so a point with no consumption still gets its row.
    keys
      .map(key => (groupedVolumesByExploitAndInst(key), groupedConsosByExploitAndInst.getOrElse(key, ListBuffer.empty).toSeq))
      .map { case (dVolumes, dConsos) =>
        // Cells of one exported row, appended in year order, five per year, after the descriptive
        // fields added below.
        val datasHisto: ListBuffer[ExportedData] = ListBuffer.empty
        // Every year in the range produces its five cells even when neither volumes nor
        // consumption exist, so all rows have the same width: 2020 to 2022 gives 15 cells per row.
        for (year <- startYear to endYear) {
          // A volume row with year None, produced by the left join when a point has no volumes,
          // maps to -1 here and never matches. find takes the first row of the year when several
          // match.
          val dVolumesYear = dVolumes.find(_.year.getOrElse(-1) == year)
          // Consumption rows carry a plain year, set by the query run for that year.
          val dConsosYear = dConsos.find(_.year == year)
          // First cell of the year: consumption. A year with no row becomes Some(""), while a row
          // with a null value becomes None, so the two cases reach toExportData differently.
          // '#,##0' asks for thousands separators with no decimals, and 'number' marks the cell
          // type.
          datasHisto += ExportedData(
            if (dConsosYear.isEmpty) Some("") else dConsosYear.get.consos.map(_.toString),
            Some("#,##0"), Some("number")
          )
          // Second cell: attributed volume, with the same empty-string rule when the point has no
          // volume row for that year.
          datasHisto += ExportedData(
            if (dVolumesYear.isEmpty) Some("") else dVolumesYear.get.volumeAttributed.map(_.toString),
            Some("#,##0"), Some("number")
          )
          // Third cell: attributed low-water volume, under the same empty-string and None rules.
          datasHisto += ExportedData(
            if (dVolumesYear.isEmpty) Some("") else dVolumesYear.get.volumeAttributedLowWater.map(_.toString),
            Some("#,##0"), Some("number")
          )
          // Fourth cell: authorised volume, under the same rules.
          datasHisto += ExportedData(
            if (dVolumesYear.isEmpty) Some("") else dVolumesYear.get.volumeAuthorized.map(_.toString),
            Some("#,##0"), Some("number")
          )
          // Fifth cell: authorised low-water volume. The order of these five appends is the column
          // order inside each year's block.
          datasHisto += ExportedData(
            if (dVolumesYear.isEmpty) Some("") else dVolumesYear.get.volumeAuthorizedLowWater.map(_.toString),
            Some("#,##0"), Some("number")
          )
        }
        // head is defined because groupBy never yields an empty group. All descriptive fields are
        // taken from the first row of the group.
        val init = dVolumes.head
        // The formatted record puts the 24 descriptive fields before the yearly cells and converts
        // the whole into one export row.
        ExportVolumesHistoFormatted(
          init.idExploitation, init.codification, init.structureType, init.name,
          init.siret, init.idInstallation, init.point, init.pointStartDate,
          init.pointEndDate, init.sampleType, init.sampleNature, init.municipalityCode,
          init.municipalityName, init.x, init.y, init.projectionType, init.cadastralParcel,
          init.parcel, init.section, init.watershed, init.idUge, init.nameUge, init.idUnderUge,
          init.nameUnderUge, datasHisto.toSeq
        ).toExportData
      }
  }

  /**
   * Exports a PAR's full per-point data: requested volumes from the linked surveys, pumps,
   * counters, reservoirs and attributed volumes. Attributed volumes come from the PAR's scenarios
   * with status 1 when any result matches the point. Otherwise they equal the requested volumes.
   * The SQL, the reference-data reads and the scenario computations all run inside one
   * transaction.
   */
  override def getExportPARFull(idPAR: Long): Seq[Seq[ExportedData]] = {
    // getPAR returns an Option, and .get throws when the PAR does not exist, so an unknown id
    // fails the call instead of giving an empty export. The PAR object is also passed to every
    // getDatasScenario call below.
    val par = parDao.getPAR(idPAR).get
    // Survey ids come from the PAR's linked surveys; a PAR with no links gives an empty list.
    val idsSurvey = par.linkSurveys.getOrElse(Seq.empty).map(s => s.idSurvey)
    // No linked survey means no rows: the transaction, the SQL and every scenario computation are
    // skipped. This also keeps an empty list out of the in (...) clauses.
    val datasFormatted: Seq[ExportPARFullData] = if (idsSurvey.isEmpty) Seq.empty else database.withTransaction(implicit c => {
      // The innermost select works per survey, exploitation and point for codeetat 1 or 3. It sums
      // surfaces and requested annual and low-water volumes of forecasts outside the current
      // campaign, and joins agri_pars only for the PAR name. The middle level aggregates pump and
      // counter codes and pump flows of situations active in the year before the survey year. The
      // outer level adds reservoir capacities, identifiers and types. The three trailing null
      // columns stay empty in SQL; the attributed volumes are set afterwards in Scala through
      // copy.
      val datas = SQL"""select datasMats.*,
                           string_agg(apr.capacite::text, ', ')       retenues,
                           string_agg(distinct apr.identifiant, ', ') retenuesID,
                           string_agg(distinct art.nom, ', ')         retenuesTypes,
						   null,
						   null,
						   null
                    from (
                             select datas.*,
                                    string_agg(distinct mat_pumps.code, ', ')                           codesUP,
                                    string_agg(distinct cast(pompes.debitfonctionnement as text), ', ') debitsfonctionnement,
                                    string_agg(distinct cast(pompes.debitmaxi as text), ', ')           debitsmaxi,
                                    string_agg(distinct mat_counters.code, ', ')                           codesDC
                             from (select distinct par.nom                                                                      par,
                                                   agri_enquetes.libelle                                                        enquete,
                                                   agri_enquetes.annee                                                          anneeenquete,
                                                   preleveur.nom                                                                nomIntervenant,
                                                   codification,
                                                   getsandrelabel('INTERVENANTS.TYPE_STRUCTURE',
                                                                  cast(preleveur.typestructure as int))                         typeStructure,
                                                   preleveur.siret                                                              siretIntervenant,
                                                   ai.identifiant,
                                                   ai.localisation,
                                                   ai.codecommune                                                               codeCommune,
                                                   communes.nom                                                                 nomCommune,
                                                   parcelle || ' ' || section as                                                parcelle_Cadastre,
                                                   ai.x,
                                                   ai.y,
                                                   getsandrelabel('PIEZOMETRES.TYPEPROJECTION', cast(ai.typeprojection as int)) projection,
                                                   bv.nom                                                                       bv,
                                                   uge1.identifiant                                                             idUGE,
                                                   uge1.nom                                                                     nomUGE,
                                                   uge2.identifiant                                                             idSousUGE,
                                                   uge2.nom                                                                     nomSousUGE,
                                                   aquiferes.libelle                                                            aquifere,
                                                   getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT',
                                                                  agri_prel.typeprelevement)                                    typePrelevement,
                                                   case
                                                       when agri_prel.typeprelevement = 1 then getsandrelabel(
                                                               'PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                               cast(agri_prel.natureprelevement as int))
                                                       else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                           agri_prel.natureprelevement) end                     naturePrelevement,
                                                   ae.codeexploitation,
                                                   ai.codeinstallation,
                                                   sum(apup.surface)                                                            surface,
                                                   sum(apup.volumedemandeannuel)                                                volumedemandeannuel,

                                                   sum(apup.volumeetiage)                                                       volumedemandeetiage,
                                                   string_agg(distinct usage.description, ', ')                                 usages
                                   from agri_declarations_pt_prel adpp
                                            left join agri_prel_usages_previ apup
                                                      on (apup.codeinstallation = adpp.codeinstallation and
                                                          adpp.codeexploitation = apup.idexploitation and
                                                          apup.anneeencours is not true and apup.enqueteid in ($idsSurvey))
                                            left join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                            inner join agri_pars par on (par.id = $idPAR)
                                            inner join aep_installations ai on (adpp.codeinstallation = ai.codeinstallation)
                                            left join agri_exploitations ae on (adpp.codeexploitation = ae.codeexploitation)
                                            left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                                            left join agri_usages usage on (apup.idusage = usage.idusage)
                                            left join intervenants preleveur
                                                      on (ae.codegestionnaire = preleveur.codeintervenant)
                                            left join communes on (ai.codeCommune = communes.codecommune)
                                            left join lien_installations_info_geo
                                                      on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                            left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                                            left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                            left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                            left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                                            left join agri_usages_modes_irrigation LEX_ModesIrrigation
                                                      on (apup.modeirrigation = LEX_ModesIrrigation.id)
                                   where adpp.enqueteid in ($idsSurvey)
                                     and adpp.codeetat in (1, 3)
                                   group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25
                                   order by 4
                                  ) datas
                                      left join mat_divers_situations mds_pumps
                                                on (datas.codeinstallation = mds_pumps.codesite and mds_pumps.typesite = 7 and
                                                    (mds_pumps.datesituation < to_date(concat(datas.anneeenquete, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_pumps.datesituation is null) and
                                                    (mds_pumps.datefinsituation >= to_date(concat(datas.anneeenquete - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_pumps.datefinsituation is null))
                                      left join mat_divers mat_pumps on (mat_pumps.id = mds_pumps.id)
                                      left join mat_pompes pompes on (pompes.id = mat_pumps.id)
                                      left join mat_divers_situations mds_counters
                                                on (mat_pumps.id = mds_counters.codesite and mds_counters.typesite = 8 and
                                                    (mds_counters.datesituation < to_date(concat(datas.anneeenquete, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_counters.datesituation is null) and
                                                    (mds_counters.datefinsituation >= to_date(concat(datas.anneeenquete - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds_counters.datefinsituation is null))
                                      left join mat_divers mat_counters on (mat_counters.id = mds_counters.id)
                             group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29
                             order by 5) datasMats
                             left join agri_prel_reservoirs apr on (datasMats.codeinstallation = apr.codeinstallation)
                             left join agri_retenues_types art on (art.id = apr.typereservoir)
                    group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33
                    order by 5;""".as(ExportPARFullData.parser.*)

      // Rules are read once per export, not once per scenario, and shared by every
      // getDatasScenario call below.
      val rulesScenarios = rulesScenariosDao.getAllWC
      // Culture ventilation reference data, read once and passed as is to each scenario
      // computation.
      val culturesVentilations = culturesVentilationDao.getAllWC
      // Skimming rules are those whose ruleType is exactly 'ecremage'.
      val rulesSkimming = rulesScenarios.filter(_.ruleType == "ecremage")
      // Arbitration rules are those whose ruleType is exactly 'arbitrage'; rules of any other type
      // are read but passed to neither list.
      val rulesArbitration = rulesScenarios.filter(_.ruleType == "arbitrage")

      // Only scenarios with statusCode 1 contribute; a missing status counts as 0 and is skipped.
      // A PAR without linked scenarios gives an empty list, which sends every point to the
      // requested-volume fallback below. Results of all kept scenarios are concatenated, so one
      // point can appear once per scenario.
      val allDatasScenario: Seq[ScenarioRuleData] = par.linkScenarios.getOrElse(Seq.empty).filter(sc => sc.statusCode.getOrElse(0) == 1).flatMap { sc =>
        // Each kept scenario's rule links are read separately, one call per scenario.
        val linkRulesScenario = linkScenarioRulesDao.getLinkScenarioRulesWC(sc.id)

        // getDatasScenario receives the scenario identity, its rule links and the shared rule, PAR
        // and ventilation data. Only the first element of the returned tuple, the ScenarioRuleData
        // results, is used here.
        val datasScenario = parDao.getDatasScenario(
          sc.id, sc.idPAR, sc.managementCode, linkRulesScenario, Some(rulesSkimming), Some(rulesArbitration),
          Some(par), Some(culturesVentilations))
        // flatMap concatenates these results across all kept scenarios.
        datasScenario._1
      }

      // Each SQL row is completed with attributed volumes; the row count and order stay as the SQL
      // returned them.
      datas.map { d =>
        // A point's results are those matching both its exploitation and installation ids; the
        // full result list is scanned for every row.
        val resFiltered = allDatasScenario
          .filter(s => s.idExploitation == d.idExploitation && s.idInstallation == d.idInstallation)
        // With no scenario result, the requested volumes stand in as attributed ones.
        if (resFiltered.isEmpty) {
          // Off-low-water volume is annual minus low-water, with missing values as 0: 1000 and 300
          // give 700, and only 300 low-water gives -300. The annual and low-water fields keep
          // their Option values, None included.
          d.copy(
            volumeattribueannuel = d.volumedemandeannuel,
            volumeattribueetiage = d.volumedemandeetiage,
            volumeattribuehorsetiage = Some(d.volumedemandeannuel.getOrElse(0.0) - d.volumedemandeetiage.getOrElse(0.0))
          )
        } else {
          // Annual attributed total: each matching result's volumeImpacted, missing as 0, goes
          // through MathUtil.roundAt(0, …) unless negative, in which case it adds 0. With results
          // 120, -5 and 80, the -5 adds nothing.
          val attributedTotal: Double = resFiltered.map { r =>
            if (r.volumeImpacted.getOrElse(0.0) < 0) 0 else MathUtil.roundAt(0, r.volumeImpacted.getOrElse(0.0))
          }.sum
          // Low-water total, built the same way from volumeImpactedLowWater.
          val attributedLowWater: Double = resFiltered.map { r =>
            if (r.volumeImpactedLowWater.getOrElse(0.0) < 0) 0 else MathUtil.roundAt(0, r.volumeImpactedLowWater.getOrElse(0.0))
          }.sum
          // Off-low-water total, from volumeImpactedNotlowWater and summed on its own, so it is
          // not derived from the other two totals as in the fallback branch.
          val attributedNotLowWater: Double = resFiltered.map { r =>
            if (r.volumeImpactedNotlowWater.getOrElse(0.0) < 0) 0 else MathUtil.roundAt(0, r.volumeImpactedNotlowWater.getOrElse(0.0))
          }.sum
          // All three attributed fields become Some, even when every matching result was missing
          // or negative and the sums are 0.
          d.copy(
            volumeattribueannuel = Some(attributedTotal),
            volumeattribueetiage = Some(attributedLowWater),
            volumeattribuehorsetiage = Some(attributedNotLowWater)
          )
        }
      }
    })
    // Rows are converted after the transaction has ended; a PAR without linked surveys yields an
    // empty export.
    datasFormatted.map(_.toExportData)
  }
}
