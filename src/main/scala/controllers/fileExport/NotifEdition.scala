/*
 * Builds the data for an agricultural notification PDF: a letter part and a survey part listing
 * sampling points, pump and meter shares, equipment with volumes and monthly figures, water turns
 * and hour ranges. Each getNotif entry point opens one database transaction, finds the survey and
 * the exploitation codification, builds the PDF file name and passes the same implicit connection
 * to createNotif. createNotif calls getLetter and then the five section readers. Each reader runs
 * its own SQL on that connection and wraps the rows in edition types. All five readers filter by
 * survey.year.get, so a survey without a year throws, and every read done with single throws when
 * no row or several rows match.
 */
package controllers.fileExport

import java.sql.Connection
import javax.inject.Inject

import anorm.{SqlParser, SqlStringInterpolation}
import domain.edition.agri.EditionNotif
import domain.edition.agri.notif._
import domain.edition.agri.notif.survey._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.agri_mobile.links.survey.parameters.SurveyParamsDao
import fr.aquasys.daeau.agri_mobile.survey.model.{Declaration, Survey}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import model.Cms
import org.joda.time.DateTime
import play.api.db.Database
import util.StringUtil

/**
 * Dependencies are injected as implicits, so they are in implicit scope for the methods below; for
 * example, createNotif's implicit SandreCodeDao parameter is filled from sandreCodeDao when
 * getNotif calls it.
 */
class NotifEdition @Inject()(implicit logUtil: LogUtil, database: Database, sieauParametersDao: SieauParametersDao,
                             cityDao: CityDao, contributorsDao: ContributorsDao, sandreCodeDao:SandreCodeDao,
                             surveyParamsDao: SurveyParamsDao, jobLogUtil: JobLogUtil) {

  /**
   * Name of the environment variable that holds the base URL getLetter puts in front of a CMS
   * document name.
   */
  val urlUtils = "URL_UTILS"
  /**
   * Percent sign spliced as raw text by #$ into the getRepartitions SQL, so a share reads like
   * "50%" instead of being a bound parameter.
   */
  val percent = "%"

  /**
   * Entry point for one declaration: all three lookups and createNotif share this transaction's
   * connection. A declaration with no linked survey, exploitation or codification makes single
   * throw, which ends the transaction.
   */
  def getNotif(idDeclaration: Long)(implicit jobId: Long): (EditionNotif, String, Int) = database.withTransaction { implicit c =>
    val survey = SQL"select enq.* from agri_enquetes enq inner join agri_declarations dec on (enq.id = dec.enqueteid) where dec.id = $idDeclaration"
      .as(Survey.parser.single)

    val idExploitation = SQL"select codeexploitation from agri_declarations dec where dec.id = $idDeclaration"
      .as(SqlParser.scalar[Long].single)

    // The codification names the exploitation in both the file name and the job log message.
    val codification = SQL"select codification from agri_exploitations where codeexploitation = $idExploitation"
      .as(SqlParser.scalar[String].single)

    // File name is codification, a fixed suffix and the survey year; for example, codification E12
    // and year 2023 give E12_notification_2023.pdf. survey.year.get throws when the survey has no
    // year.
    var fileName = codification + "_notification_" + survey.year.get + ".pdf"

    // Writes a progress entry under the caller's implicit jobId, with the exploitation id as its
    // last argument, before the notification is built.
    jobLogUtil.log(jobId,"lancement de la notification sur l'exploitaiton " + codification, new DateTime(), idExploitation.toString)

    (createNotif(idExploitation, survey), fileName, survey.year.get)
  }

  /**
   * Entry point by exploitation and year: it needs no declaration id and writes no job log. The
   * tuple holds the file name but not the year, which the caller passed in.
   */
  def getNotif(idExploitation: Long, year: Int): (EditionNotif, String) = database.withTransaction { implicit c =>
    // Among the surveys of that year with typeenquete 1 in which the exploitation has a
    // declaration, the one with the latest datefin is kept. Because of limit 1, single fails only
    // when no such survey exists.
    val survey = SQL"select ae.* from agri_enquetes ae where ae.annee = $year and ae.typeenquete = 1 and ae.id in (select ad.enqueteid from agri_declarations ad where ad.codeexploitation=$idExploitation) order by ae.datefin desc limit 1"
      .as(Survey.parser.single)

    val codification = SQL"select codification from agri_exploitations where codeexploitation = $idExploitation"
      .as(SqlParser.scalar[String].single)

    var fileName = codification + "_notification_" + year + ".pdf"

    (createNotif(idExploitation, survey), fileName)
  }

  /**
   * Builds the letter and the survey part on one connection. The low-water period comes from SIEAU
   * parameters, not from the survey.
   */
  def createNotif(idExploitation: Long, survey: Survey)(implicit c: Connection, sandreCodeDao: SandreCodeDao): EditionNotif = {
    // A survey with no matching cms row gives None; getLetter then uses an empty Cms and
    // arrestTitle stays None.
    val cms = SQL"select * from cms where id = ${survey.cmsId}".as(Cms.parser.singleOpt)

    // Anorm column indexes start at 1, so this parser reads codification and then the manager's
    // nom from the query below.
    val parser = SqlParser.get[String](1) ~ SqlParser.get[String](2)
    val codifAndName = SQL"""select codification, nom from agri_exploitations left join intervenants on (codeintervenant = agri_exploitations.codegestionnaire)
                        where codeexploitation = $idExploitation"""
      .as(parser.single)

    // Only the codification goes to the letter; the manager name is used only in the irrigator
    // label.
    val letter = getLetter(idExploitation, survey, cms, Some(codifAndName._1))

    //Survey
    val installations = getInstallations(idExploitation, survey)
    // Each section reader runs its own query on the same connection and none depends on another.
    // Their order only decides which failing query stops the build first.
    val repartitions = getRepartitions(idExploitation, survey)
    val equipments = getEquipments(idExploitation, survey)
    val waterTurns = getWaterTurns(idExploitation, survey)
    val hoursPlages = getHoursPlages(idExploitation, survey)

    // The parameter text is read as epoch milliseconds. A missing parameter becomes 0, the epoch
    // instant, and non-numeric text makes toLong throw.
    val lowWaterStartDate = new DateTime(sieauParametersDao.getString("lowWaterStartDate", "SIEAU") match {
      case Some(x) => x.toLong
      case None => 0l
    })
    val lowWaterEndDate = new DateTime(sieauParametersDao.getString("lowWaterEndDate", "SIEAU") match {
      case Some(x) => x.toLong
      case None => 0l
    })
    // Label shaped as "[codification] name", e.g. "[E12] Name".
    val irrigator = "[" + codifAndName._1 + "] " + codifAndName._2;
    // lowWaterDate reads "entre le <day> <month> et le <day> <month>", with the month words from
    // StringUtil.getMonth. A missing authorization date gives Some(""), so that field is never
    // None.
    val surveyEdition = EditionNotifSurvey(
      arrestTitle = cms.map(cms => cms.subtitle.getOrElse("")),
      lowWaterDate = Some("entre le " + lowWaterStartDate.getDayOfMonth + " " +
        StringUtil.getMonth(lowWaterStartDate.getMonthOfYear) +
        " et le " + lowWaterEndDate.getDayOfMonth + " " +
        StringUtil.getMonth(lowWaterEndDate.getMonthOfYear)
      ),
      irrigator = Some(irrigator),
      year = survey.year,
      authorizationDate = if(survey.authorizationDate.isDefined) Some(fr.aquasys.utils.DateUtil.getDate(survey.authorizationDate.get)) else Some(""),
      link_installations = installations,
      link_equipments = equipments,
      link_repartition = repartitions,
      link_waterTurns = waterTurns,
      link_hoursPlages = hoursPlages
    )

    // Both the letter and the survey part are always present in the result.
    EditionNotif(Some(letter), Some(surveyEdition))
  }

  /**
   * Gathers the letter fields: the exploitation's manager as contributor, that contributor's
   * commune name, the newest CMS document link, the surveying organization and the declaration for
   * this survey.
   */
  def getLetter(idExploitation: Long, survey: Survey, cms:Option[Cms], codification: Option[String])(implicit c: Connection): EditionLetter = {
    val idOperator = SQL"select codegestionnaire from agri_exploitations where codeexploitation = $idExploitation"
      .as(SqlParser.scalar[Long].single)

    // Exactly one declaration must exist for this exploitation and survey, or single throws.
    val declaration = SQL"select * from agri_declarations where codeexploitation = $idExploitation and enqueteid = ${survey.idSurvey}"
      .as(Declaration.parser.single)

    // The manager code is narrowed to Int for the DAO. An unknown contributor makes .get throw
    // NoSuchElementException.
    val sampler = contributorsDao.getWithId(idOperator.toInt).get

    // The city name is optional: if no commune row has the contributor's cityCode, it is None.
    val city = SQL"select nom from communes where codecommune = ${sampler.cityCode}"
      .as(SqlParser.scalar[String].singleOpt)

    // Takes the newest document by datemaj for the survey's cms. When cms is None the bound value
    // is null, "id = null" matches no row, and linkDoc becomes Some("").
    val linkDoc = SQL"select nom from cms_documents where id = ${cms.map(cms => cms.id)} order by datemaj desc limit 1"
      .as(SqlParser.scalar[String].singleOpt) match {
      case Some(linkDoc) =>
        // URL_UTILS is required only when a document exists. The base is used as is, so "X/" and
        // document "a.pdf" give "X/CMS/a.pdf"; the base must supply its own trailing separator.
        val base  = sys.env.getOrElse(urlUtils, throw new Exception("URL_UTILS is not in .env"))
        Some(base + "CMS/" + linkDoc)
      case None => Some("")
    }

    // The organization is looked up from the survey's contributorId and stays None when no row
    // matches.
    val organization = SQL"select * from intervenants where codeintervenant = ${survey.contributorId}"
      .as(Contributor.parser.singleOpt)

    // A survey without cms passes an empty Cms made with its no-argument constructor.
    new EditionLetter(cms.getOrElse(new Cms()), sampler, city, linkDoc, organization, codification, survey, declaration)
  }

  /**
   * Lists the exploitation's sampling points linked during the survey year, with reservoirs joined
   * into ' / ' lists for each point. The result is always Some and is empty when nothing matches.
   */
  def getInstallations(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifSamplingPoint]] = {
    // The year is spliced as text by #$ into the date literals. A link counts when it starts
    // before 31/12 and ends after 01/01 of that year, and a null bound counts as open, so a link
    // ending exactly on 1 January is left out. typeprelevement 1 or 2 picks a specific nature
    // label list, and codeetat values other than 1, 2 and 3 give a null status.
    val points = SQL"""select ai.identifiant                                                                                    idPP,
                  ai.nom                                                                                            nomPP,
                  '[' || c.codecommune || '] ' || c.nom                                                                                             commune,
                  liig.parcelle || ' ' || liig.section                                                              code_parcelle,
                  concat(getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement), ' / ',
                         case
                             when prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                               prel.natureprelevement)
                             when prel.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                               prel.natureprelevement)
                             else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', prel.natureprelevement)
                             END)                                                                                   typeAndNaturePrel,
                  bv.nom                                                                                            bv,
                  apo.profondeur,
                  '[' || uge.identifiant || '] ' || uge.nom || ' / ' || '[' || suge.identifiant || '] ' || suge.nom uges,
                  case
                      when aepp.codeetat = 1 then 'Utilisé'
                      when aepp.codeetat = 2 then 'Non utilisé'
                      when aepp.codeetat = 3 then 'Clos' end                                                        statutPP,
                  string_agg(apr.identifiant, ' / ')                                                                 re_id,
                  string_agg(art.nom, ' / ')                                                                         re_type,
                  string_agg(apr.capacite::text, ' / ')                                                              re_capacite,
                  string_agg(case when apr.retenuepartagee is true then 'OUI' else 'NON' end, ' / ')                 re_partage
           from agri_exploitations_points_prelevements aepp
                    inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation)
                    left join agri_prel prel on (prel.codeinstallation = ai.codeinstallation)
                    left join communes c on (ai.codecommune = c.codecommune)
                    left join lien_installations_info_geo liig on (aepp.codeinstallation = liig.codeinstallation)
                    left join aep_uge uge on (uge.codeuge = ai.codeuge)
                    left join aep_uge suge on (suge.codeuge = ai.codesousuge)
                    left join bassins_versants bv on (bv.codebv = prel.codebv)
                    left join agri_prel_reservoirs apr on (aepp.codeinstallation = apr.codeinstallation)
                    left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                    left join agri_retenues_types art on (art.id = apr.typereservoir)
           where aepp.codeexploitation = $idExploitation and (aepp.datedebut is null or aepp.datedebut < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY')) and (aepp.datefin is null or aepp.datefin > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY'))
           group by ai.identifiant, ai.nom, c.nom, liig.parcelle, liig.section, prel.typeprelevement, prel.natureprelevement,
                    bv.nom, apo.profondeur, uge.identifiant, uge.nom, suge.identifiant, suge.nom, aepp.codeetat, c.codecommune
           order by c.codecommune, liig.parcelle, liig.section, ai.identifiant, re_id;"""
      .as(NotifSamplingPoint.parser.*)

    // Each parsed row is wrapped in the edition type, keeping the order from the SQL.
    Some(points.map { point =>
      new EditionNotifSamplingPoint(point)
    })
  }

  /**
   * Returns one distinct row for each active point, pump and meter in the survey year, with the
   * exploitation's pump and meter shares as text ending in a percent sign.
   */
  def getRepartitions(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifRepartition]] = {
     // Pumps are equipment sited on the point with typesite 7, and meters are equipment sited on
     // the pump with typesite 8; both must overlap the year. The inner joins drop points with no
     // matching pump and pumps with no matching meter. Equipment must have no manager or the
     // exploitation's manager. The trailing codecommune, parcelle and section columns are there
     // because PostgreSQL needs ORDER BY expressions of a SELECT DISTINCT in its select list.
     Some(SQL"""SELECT distinct inst.identifiant                                       pp_id,
                            inst.nom                                               nom_pp,
                            gettownname(inst.codecommune)                          commune,
                            mat_pompe.code                                         ep_id,
                            mdt_pompe.libelle                                      ep_nature,
                            getsandrelabel('MAT.MOBILITE', mat_pompe.codemobilite) categorie,
                            concat(mp.debitfonctionnement, ' / ', mp.debitmaxi),
                            liig.parcelle || ' ' || liig.section                                                              code_parcelle,
                            arem_pompe.repartition || '#$percent'                          rep_pompe,
                            mat_compteur.code                                      dc_id,
                            mdt_compteur.libelle                                   dc_type,
                            to_char(mc.datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY'),
                            mc.coefflecture,
                            arem_compteur.repartition || '#$percent'                       rep_compteur,
                            inst.codecommune,
                            liig.parcelle,
                            liig.section
            FROM agri_exploitations_points_prelevements pt
                     inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                     left join lien_installations_info_geo liig on (inst.codeinstallation = liig.codeinstallation)
                     left join mat_divers_situations sit_pompe
                               on (sit_pompe.typesite = 7 and sit_pompe.codesite = pt.codeinstallation
                                   and (sit_pompe.datesituation is null OR sit_pompe.datesituation < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY'))
                                   and (sit_pompe.datefinsituation is null OR sit_pompe.datefinsituation > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY')))
                     inner join mat_divers mat_pompe on (mat_pompe.id = sit_pompe.id and (mat_pompe.codegestionnaire is null or mat_pompe.codegestionnaire = (select ae.codegestionnaire from agri_exploitations ae where codeexploitation = $idExploitation)))
                     left join mat_divers_types mdt_pompe on (mat_pompe.type = mdt_pompe.typedivers)
                     left join mat_pompes mp on (mp.id = mat_pompe.id)
                     left join agri_repartition_exploitation_materiel arem_pompe
                               on (arem_pompe.typelien = 1 and arem_pompe.idelement1 = pt.codeinstallation and
                                   arem_pompe.idelement2 = mat_pompe.id and arem_pompe.codeexploitation = $idExploitation)
                     left join mat_divers_situations sit_compteur
                               on (sit_compteur.typesite = 8 and sit_compteur.codesite = mat_pompe.id
                                   and (sit_compteur.datesituation is null OR sit_compteur.datesituation < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY'))
                                   and (sit_compteur.datefinsituation is null OR sit_compteur.datefinsituation > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY')))
                     inner join mat_divers mat_compteur on (mat_compteur.id = sit_compteur.id and (mat_compteur.codegestionnaire is null or mat_compteur.codegestionnaire = (select ae.codegestionnaire from agri_exploitations ae where codeexploitation = $idExploitation)))
                     left join mat_divers_types mdt_compteur on (mat_compteur.type = mdt_compteur.typedivers)
                     left join mat_comptages mc on (mc.codeinstallation = mat_compteur.id)
                     left join agri_repartition_exploitation_materiel arem_compteur
                               on (arem_compteur.typelien = 2 and arem_compteur.idelement1 = mat_pompe.id and
                                   arem_compteur.idelement2 = mat_compteur.id and arem_compteur.codeexploitation = $idExploitation)
            where pt.codeexploitation = $idExploitation
              and (pt.datedebut is null OR pt.datedebut < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY'))
              and (pt.datefin is null OR pt.datefin > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY'))
            order by inst.codecommune, liig.parcelle, liig.section, mat_pompe.code, mat_compteur.code;"""
      .as(EditionNotifRepartition.parser.*))
  }

  /**
   * Reads per-point volumes and usage details for the survey year, then totals the monthly figures
   * of each row.
   */
  def getEquipments(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifEquipment]] = {
    // Two survey parameters act as switches: one picks which usages count, the other picks which
    // volume columns are summed.
    val paramsSurvey = surveyParamsDao.getSurveyParamsWC(survey.idSurvey)

    val paramValueUsages = paramsSurvey.find(p => p.parameter == "usagesInNotification") match {
      case Some(param) => param.value
      case None => None
    }

    // usage ids are parsed as integers before being inlined in the query
    val paramsSQL = paramValueUsages match {
      case Some(value) =>
        // The text "all" anywhere in the value turns the filter off, e.g. "all" or "3 all".
        if(value.contains("all")) {
          ""
        } else {
          // Space-separated ids such as "3  7" give Array(3, 7), since the empty pieces from
          // double spaces are dropped. A non-numeric piece makes toInt throw
          // NumberFormatException.
          val array = value.split(" ").filter(id => id != "").map(id => id.toInt)
          if(array.isEmpty) {
            ""
          } else {
            // The same fragment is spliced into both the usages and the volumes subqueries, so
            // both keep only the listed usages.
            val in = fr.aquasys.utils.StringUtil.inList(array)
            " and apup.idusage in (" + in + ")"
          }
        }
      // With no parameter or no value, every usage is kept.
      case _ => ""
    }

    // The column names are spliced into sum(...) with #$, while typeVolume is bound as a parameter
    // of f_calc_volume_repartition.
    val (volume, volumeetiage, typeVolume) = paramsSurvey.find(p => p.parameter == "volumesInNotification") match {
      case Some(param) => {
        val value = param.value.getOrElse("authorized")

        // "requested" and "allocated" pick their own columns. Any other text uses the authorized
        // columns but is still passed on unchanged as typeVolume.
        if(value == "requested") {
          ("apv.volumedemande", "apv.volumedemandeetiage", value)
        } else if(value == "allocated") {
          ("apv.volumeattribue", "apv.volumeattribueetiage", value)
        } else {
          ("apv.volumeautorise", "apv.volumeautorisetiage", value)
        }
      }
      // Without the parameter, authorized volumes are used.
      case None => ("apv.volumeautorise", "apv.volumeautorisetiage", "authorized")
    }

    // Returns only points with a non-null summed volume or low-water volume. Usages come from this
    // survey's previsions for the year that are not flagged anneeencours. Reservoir capacities are
    // summed per point, pump codes are joined with ' / ', and surfaces are both summed and listed
    // rounded to one decimal.
    val equipments = SQL"""SELECT distinct ppes.codespompes,
                            inst.identifiant,
                            inst.nom,
                            concat(getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement), ' / ',
                                   case
                                       when prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                                         prel.natureprelevement)
                                       when prel.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                                         prel.natureprelevement)
                                       else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', prel.natureprelevement)
                                       END)                                                  typeAndNaturePrel,
                            vol.debitautorisation,
                            vol.volume,
                            vol.volumeetiage,
                            gettownname(inst.codecommune)                                    commune,
                            concat(inst.localisation, ' / ', geo.parcelle, ' ', geo.section) parcelle,
                            concat(prel.description, ' / ', ouv.debitreserve),
                            getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse),
                            concat(uge.identifiant, ' - ', uge.nom),
                            concat(subuge.identifiant, ' - ', subuge.nom),
                            usages.labels,
                            usages.cultures,
                            usages.surfaces,
                            usages.surfaceAll,
                            usages.modesIrrig,
                            retenues.re_id,
                            retenues.re_type,
                            retenues.re_capacite,
                            retenues.re_partage,
                            usages.reps,
                            inst.codecommune,
                            geo.parcelle,
                            geo.section
            FROM agri_exploitations_points_prelevements pt
                     inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                     left join agri_prel prel on (prel.codeinstallation = inst.codeinstallation)
                     left join lien_installations_info_geo geo on (geo.codeinstallation = inst.codeinstallation)
                     left join agri_prel_ouvrages ouv on (inst.codeinstallation = ouv.codeinstallation)
                     left join (select res.codeinstallation, string_agg(res.identifiant, ' / ')                                                                 re_id,
                                       string_agg(art.nom, ' / ')                                                                         re_type,
                                       sum(res.capacite)                                                              re_capacite,
                                       string_agg(case when res.retenuepartagee is true then 'OUI' else 'NON' end, ' / ')                 re_partage
                                from agri_prel_reservoirs res
                                         left join agri_retenues_types art on (art.id = res.typereservoir)
                                group by res.codeinstallation) retenues on (retenues.codeinstallation = pt.codeinstallation)
                     left join aep_uge uge on (uge.codeuge = inst.codeuge)
                     left join aep_uge subuge on (subuge.codeuge = inst.codesousuge)
                     left join (select sit.codesite, STRING_AGG(mat.code, ' / ') codespompes
                                from mat_divers_situations sit
                                    inner join mat_divers mat on (mat.id = sit.id and (mat.codegestionnaire is null or mat.codegestionnaire = (select ae.codegestionnaire from agri_exploitations ae where codeexploitation = $idExploitation)))
                                where typesite = 7
                                group by codesite
            ) ppes on (ppes.codesite = pt.codeinstallation)
                     left join (select apup.codeinstallation, string_agg(round(apup.surface::numeric, 1)::text, ' / ') surfaceAll,
                                       string_agg(distinct au.description, ' / ') labels,
                                       string_agg(distinct c.libelle, ' / ') cultures,
                                       sum(apup.surface) surfaces,
                                       string_agg(distinct aumi.libelle, ' / ') modesIrrig,
                                       string_agg(f_calc_volume_repartition(apup.idusageprevi, $typeVolume), ' / ') reps
                                from agri_prel_usages_previ apup
                                                                      left join agri_usages au on (apup.idusage = au.idusage)
                                                                      left join agri_cultures c on (apup.idculture = c.cid)
                                                                      left join agri_usages_modes_irrigation aumi on (apup.modeirrigation = aumi.id)
                                where anneedemande = ${survey.year.get}
                                  and anneeencours is not true and enqueteid = ${survey.idSurvey}
                                  and apup.idexploitation = $idExploitation
								  #$paramsSQL
                                group by codeinstallation
            ) usages on (usages.codeinstallation = pt.codeinstallation)
                     left join (select apv.codeinstallation,
                                       max(apv.debitautorisation)   debitautorisation,
                                       sum(#$volume)      volume,
                                       sum(#$volumeetiage) volumeetiage
                                from agri_prel_volumes apv
                                         left join agri_prel_usages_previ apup on (apup.idusageprevi = apv.idusageprevi)
                                where apv.idexploitation = $idExploitation
                                  and apv.anneedemande = ${survey.year.get}
								  #$paramsSQL
                                group by apv.codeinstallation
            ) vol on (vol.codeinstallation = pt.codeinstallation)
            where pt.codeexploitation = $idExploitation
              and (vol.volume is not null or vol.volumeetiage is not null)
            order by inst.codecommune, geo.parcelle, geo.section, ppes.codespompes;"""
      .as(NotifEquipment.parser.*)

    Some(equipments.map { equipment =>
      // Twelve monthly totals start as None, so a month with no figure in any entry stays empty
      // instead of showing 0.
      var month1 = None: Option[Double]
      var month2 = None: Option[Double]
      var month3 = None: Option[Double]
      var month4 = None: Option[Double]
      var month5 = None: Option[Double]
      var month6 = None: Option[Double]
      var month7 = None: Option[Double]
      var month8 = None: Option[Double]
      var month9 = None: Option[Double]
      var month10 = None: Option[Double]
      var month11 = None: Option[Double]
      var month12 = None: Option[Double]

      // The usagesMonths text holds entries separated by " / ". Each entry has 14 fields separated
      // by ";", where fields 2 to 13 are months 1 to 12. Entries with a different field count are
      // skipped.
      equipment.usagesMonths match {
        case Some(usagesMonths) => usagesMonths.split(" / ").foreach {
          year => val allMonths = year.split(";")
            if(allMonths.length == 14) {
              // Values add up across entries: month1 fields "10" and "2.5" give Some(12.5). An
              // empty field leaves the month unchanged, and a non-numeric field throws.
              month1 = if(allMonths(2).isEmpty) month1 else Some(month1.getOrElse(0.0) + allMonths(2).toDouble)
              month2 = if(allMonths(3).isEmpty) month2 else Some(month2.getOrElse(0.0) + allMonths(3).toDouble)
              month3 = if(allMonths(4).isEmpty) month3 else Some(month3.getOrElse(0.0) + allMonths(4).toDouble)
              month4 = if(allMonths(5).isEmpty) month4 else Some(month4.getOrElse(0.0) + allMonths(5).toDouble)
              month5 = if(allMonths(6).isEmpty) month5 else Some(month5.getOrElse(0.0) + allMonths(6).toDouble)
              month6 = if(allMonths(7).isEmpty) month6 else Some(month6.getOrElse(0.0) + allMonths(7).toDouble)
              month7 = if(allMonths(8).isEmpty) month7 else Some(month7.getOrElse(0.0) + allMonths(8).toDouble)
              month8 = if(allMonths(9).isEmpty) month8 else Some(month8.getOrElse(0.0) + allMonths(9).toDouble)
              month9 = if(allMonths(10).isEmpty) month9 else Some(month9.getOrElse(0.0) + allMonths(10).toDouble)
              month10 = if(allMonths(11).isEmpty) month10 else Some(month10.getOrElse(0.0) + allMonths(11).toDouble)
              month11 = if(allMonths(12).isEmpty) month11 else Some(month11.getOrElse(0.0) + allMonths(12).toDouble)
              month12 = if(allMonths(13).isEmpty) month12 else Some(month12.getOrElse(0.0) + allMonths(13).toDouble)
            }
          }
        case _ =>
      }

      // The parsed row and the twelve monthly totals make one equipment entry.
      new EditionNotifEquipment(equipment, month1, month2, month3, month4, month5, month6, month7, month8, month9, month10, month11, month12)
    })
  }

  /**
   * Lists the survey year's water turns for this exploitation, covering points whose link has
   * codeetat 1 and belongs to the same exploitation as the turn. Each row holds the columns jour1
   * to jour7 and the comment, and DISTINCT removes duplicate rows.
   */
  def getWaterTurns(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifWaterTurns]] = {
    Some(SQL"""select distinct inst.identifiant,
                            mat.code,
                            getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse),
                            gettownname(inst.codecommune) commune,
                            concat(inst.localisation, ' / ', geo.parcelle,  ' ', geo.section) parcelle,
                            '[' || uge.identifiant || '] ' || uge.nom || ' / ' || '[' || suge.identifiant || '] ' || suge.nom uges,
                            jour1, jour2, jour3, jour4, jour5, jour6, jour7,
                            tour.commentaire
            from agri_tour_eau tour
                     inner join agri_exploitations_points_prelevements pt on (pt.codeinstallation = tour.codeinstallation and pt.codeexploitation = tour.codeexploitation)
                     inner join mat_divers mat on (mat.id = tour.idmateriel)
                     inner join aep_installations inst on (tour.codeinstallation = inst.codeinstallation)
                     left join aep_uge uge on (uge.codeuge = inst.codeuge)
                     left join aep_uge suge on (suge.codeuge = inst.codesousuge)
                     left join agri_prel prel on (tour.codeinstallation = prel.codeinstallation)
                     left join lien_installations_info_geo geo on (geo.codeinstallation = tour.codeinstallation)
                     left join agri_tour_eau_plages plgs on (plgs.idPlage = tour.idPlage)
                where tour.codeexploitation = $idExploitation and pt.codeetat = 1 and tour.annee = ${survey.year.get}
        """
      .as(EditionNotifWaterTurns.parser.*))
  }

  /**
   * Lists each distinct non-null hour-range text used by this exploitation's water turns in the
   * survey year, reformatted for display.
   */
  def getHoursPlages(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifHoursPlages]] = {
      val hoursPlages = SQL"""select distinct plgs.plages from agri_tour_eau tour
		                inner join agri_exploitations_points_prelevements pt on (pt.codeinstallation = tour.codeinstallation and pt.codeexploitation = tour.codeexploitation)
                        left join agri_tour_eau_plages plgs on (plgs.idPlage = tour.idPlage)
                    where tour.codeexploitation = $idExploitation and pt.codeetat = 1 and tour.annee = ${survey.year.get}
                      and plgs.plages is not null
            """.as(SqlParser.scalar[String] *)
    Some(
      hoursPlages.map { hours =>
        // Slots are split on "/" and bounds on "-", and each bound gets an h: "8-12/14-18" becomes
        // "8h-12h | 14h-18h".
        new EditionNotifHoursPlages(Some(hours.split("/").map(slot => {
          slot.split("-").map(hour => hour + "h").mkString("-")
        }).mkString(" | ")))
      }
    )
  }
}
