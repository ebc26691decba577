/*
 * Reads installation and hydrological observation data from the database with Anorm, for export.
 * Each of the three methods borrows a connection from the injected Play `Database` and runs one
 * interpolated SQL query. It parses every row with the parser of a domain or model type and
 * returns the list. Two of the methods then turn each parsed row into a `Seq[ExportedData]`, one
 * export line per row, while the step-basin export returns its parsed model rows as they are. No
 * state is kept between calls apart from the injected `Database`, so the methods can be called in
 * any order.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.InstallationDao
import domain.edition.installation.InstallationFull
import domain.output.HydroObsCampaignData
import fr.aquasys.daeau.export.ExportedData
import model.ExportStepBasins
import play.api.db.Database

/**
 * The `Database` is taken as an implicit constructor parameter and is the only field. Each method
 * opens and releases its own connection through `withConnection`, so no connection or transaction
 * is shared between calls.
 */
class AnormInstallationDao @Inject() (implicit database: Database) extends InstallationDao {

  /**
   * Returns one export line per row of the query, not one per id. Several one-to-many left joins
   * can each multiply the rows of a single installation: geographic links, pump and counter
   * situations, reservoirs and codifications. `DISTINCT` only removes rows that are identical in
   * every selected column. Ids that match no installation contribute no rows. Rows come back
   * sorted by commune code, town name, cadastral code and installation code.
   */
  override def getInstallationsDataFull(ids: Seq[Int]): Seq[Seq[ExportedData]] = {
    // `InstallationFull.parser.*` consumes the whole result set inside the block, so the full list
    // exists before `withConnection` releases the connection. Only the conversion to export data
    // happens outside it.
    val installations = database.withConnection { implicit c =>
      // spliced literally into the query through #$
      val pourcent = " %"
      // `$ids` is bound as parameters by Anorm, and `#$pourcent` is inserted as raw SQL text.
      // Exploitation links, pump situations and counter situations join only when current: start
      // null or ≤ `now()`, and end null or ≥ `now()`. A counter attaches only through the current
      // pump situation, matching `codesite` to that situation's id with `typesite` 8, where pumps
      // use 7. So a counter shows only when a pump is current. The interlocutor number is the
      // codification of type 5 of the exploitation's manager.
      SQL"""SELECT DISTINCT i.identifiant                                                                       code,
                             uge.nom                                                                             ugeName,
                             uge.identifiant                                                                     ugeId,
                             sous_uge.nom                                                                        sousUgeName,
                             sous_uge.identifiant                                                                sousUgeId,
                             ait.libelle                                                                         installationTypeLabel,
                             a_exploit.codification                                                              rattachement,
                             num_interloc.codification                                                           numInterlocuteur,
                             i.nom                                                                               nomPoint,
                             c_point.nom                                                                         townName,
                             i.codecommune                                                                       townCode,
                             i.localisation,
                             prel.codesandre,
                             i.x,
                             i.y,
                             getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer)             projectionLabel,
                             geo.parcelle                                    as                                  section,
                             geo.section                                     as                                  parcelle,
                             (geo.parcelle || ' ' || geo.section)            as                                  codeparcellaire,

                             proprio.nom                                                                         nomProprio,
                             c_contact.nom                                                                       townNameProprio,
                             proprio.codecommune                                                                 townCodeProprio,
                             proprio.codepostal                                                                  codepostalProprio,
                             proprio.adresse                                                                     adresseProprio,
                             proprio.complementadresse                                                           complAdresseProprio,
                             proprio.email                                                                       emailProprio,
                             proprio.telephone                                                                   telephoneProprio,
                             proprio.telephone2                                                                  telephone2Proprio,
                             proprio.telportable                                                                 telportableProprio,
                             proprio.fax                                                                         faxProprio,
                             TO_CHAR(proprio.datenaissance, 'DD/MM/YYYY')                                        datenaissanceProprio,

                             getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', a_char.typeprelevement)                typePrel,
                             getsandrelabel(case
                                                when a_char.typeprelevement = 0 then 'PREL_AGRI.NATURE_PRELEVEMENT'
                                                when a_char.typeprelevement = 1 then 'PREL_AGRI.NATURE_PRELEVEMENT_ESO'
                                                when a_char.typeprelevement = 2 then 'PREL_AGRI.NATURE_PRELEVEMENT_ESU'
                                                else 'PREL_AGRI.NATURE_PRELEVEMENT' end, a_char.natureprelevement) naturePrel,
                             bv.nom                                                                              bassinVersant,
                             aq.libelle                                                                          aquifere,
                             e_hydro.nom                                                                         ent_hydro_name,
                             e_hydro.code_sandre                                                                 ent_hydro_id,
                             sandre_carthage.libelle                                                             bdCarthage_name,
                             sandre_carthage.codereference                                                       bdCarthage_id,
                             a_char.zre                                                                          ZRE,
                             (case when a_char.miocenezpr then 'Miocène ZPR' else '' end)                        miocene,
                             getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', a_char.secteursecheresse)            secteursecheresse,
                             a_ouvr.debitreserve                                                                 debitreserve,

                             (case when a_ouvr.perimetre_modernise then 'Oui' else 'Non' end)                    PAM,
                             (case when a_ouvr.prescriptions_particulieres then 'Oui' else 'Non' end)            PP,
                             a_ouvr.profondeur                                                                   profondeurOuvrage,
                             TO_CHAR(a_ouvr.daterealisation, 'DD/MM/YYYY')                                       daterealisationOuvrage,
                             TO_CHAR(a_ouvr.datedeclaration, 'DD/MM/YYYY')                                       datedeclarationOuvrage,
                             a_ouvr.numerorecepisse                                                              numerorecepisseOuvrage,
                             TO_CHAR(a_ouvr.daterecepisse, 'DD/MM/YYYY')                                         daterecepisseOuvrage,
                             (case when a_ouvr.cimentation then 'Oui' else 'Non' end)                            cimentationOuvrage,
                             (case when a_ouvr.margellebeton then 'Oui' else 'Non' end)                          margellebetonOuvrage,
                             (case when a_ouvr.teteprotection then 'Oui' else 'Non' end)                         teteprotectionOuvrage,
                             a_ouvr.hauteurmargelle                                                              hauteurMargelleOuvrage,

                             a_res.identifiant                                                                   identifiantRetenue,
                             typeretenue.nom                                                                     typeRetenue,
                             a_res.capacite                                                                      capaciteRetenue,
                             a_res.debitreprise                                                                  debitRepriseRetenue,
                             a_res.debitreserve                                                                  debitReserveRetenue,
                             getsandrelabel('PREL_AGRI.MODE_REMPLISSAGE', a_res.moderemplissage)                 modeRemplissageRetenue,
                             typeremplissage.libelle                                                             typeRemplissageRetenue,
                             perioderemplissage.libelle                                                          periodeRemplissageRetenue,
                             (a_res.pourcentageutilisation || ' #$pourcent') as                                  pourcentageUtilisationRetenue,
                             (case when a_res.retenuepartagee then 'Oui' else 'Non' end)                         retenuepartagee,
                             a_res.commentaireouvrage                                                            commentaireRetenue,

                             mat_pump.code                                                                       codePompe,
                             mat_pump_type.libelle                                                               naturePompe,
                             getsandrelabel('MAT.MOBILITE', mat_pump.codemobilite)                               catPompe,
                             sandre_pump_type.libelle                                                            typePompe,
                             mat_pump_details.debitmaxi                                                          debitMaxPompe,
                             mat_pump_details.debitfonctionnement                                                debitFoncPompe,
                             (case when mat_pump.partage then 'Oui' else 'Non' end)                              partagePompe,
                             mat_pump.commentaire                                                                commentPompe,

                             mat_counter.code                                                                    codeCompteur,
                             codif.referenceinterne,
                             mat_counter_type.libelle                                                            typeCompteur,
                             mat_counter_details.coefflecture                                                    coeffLectCompteur,
                             mat_counter_details.marque                                                          marqueCompteur,
                             mat_counter.noserie                                                                 noSerieCompteur,
                             to_char(mat_counter_details.datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY')     anneePoseCompteur,
                             to_char(mat_counter_details.daterevision AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') anneeRevCompteur,
                             (case when mat_counter.partage then 'Oui' else 'Non' end)                           partageCompteur,
                             mat_counter.commentaire                                                             commentCompteur
                      from aep_installations i
                               left join aep_uge uge on (i.codeuge = uge.codeuge)
                               left join aep_uge sous_uge on (i.codesousuge = sous_uge.codeuge)
                               left join agri_exploitations_points_prelevements aepp on (i.codeinstallation = aepp.codeinstallation AND
                                                                                         ((aepp.datedebut isnull OR aepp.datedebut <= now()) AND
                                                                                          (aepp.datefin isnull OR aepp.datefin >= now())))
                               left join agri_exploitations a_exploit on (aepp.codeexploitation = a_exploit.codeexploitation)
                               left join intervenants_codifications num_interloc
                                         on (num_interloc.codeintervenant = a_exploit.codegestionnaire AND
                                             num_interloc.typecodification = 5)
                               left join communes c_point on (i.codecommune = c_point.codecommune)
                               left join contacts proprio on (i.codeproprietaire = proprio.codecontact)
                               left join communes c_contact on (proprio.codecommune = c_contact.codecommune)
                               left join aep_installations_types ait on (i.typeinstallation = ait.typeinstallation)
                               left join lien_installations_info_geo as geo on (i.codeinstallation = geo.codeinstallation)
                               left join agri_prel as a_char on (i.codeinstallation = a_char.codeinstallation)
                               left join codes_sandre as sandre_carthage
                                         on (sandre_carthage.champ = 'BDCARTHAGE' AND sandre_carthage.code = a_char.codebdcarthage)
                               left join bassins_versants as bv on (a_char.codebv = bv.codebv)
                               left join aquiferes as aq on (a_char.codenappeaccompagnement = aq.codeaquifere)
                               left join entites_hydrogeologiques as e_hydro on (a_char.codebdlisa = e_hydro.codeentitehydro)
                               left join agri_prel_ouvrages as a_ouvr on (i.codeinstallation = a_ouvr.codeinstallation)
                               left join agri_prel_reservoirs as a_res on (i.codeinstallation = a_res.codeinstallation)
                               left join agri_retenues_types as typeretenue on (typeretenue.id = a_res.typereservoir)
                               left join codes_sandre as typeremplissage on (typeremplissage.champ = 'PREL_AGRI.TYPE_REMPLISSAGE' and
                                                                             typeremplissage.code = a_res.typeremplissage)
                               left join codes_sandre as perioderemplissage
                                         on (perioderemplissage.champ = 'PREL_AGRI.PERIODE_REMPLISSAGE' and
                                             perioderemplissage.code = a_res.perioderemplissage)
                               left join mat_divers_situations as mat_situ_pump
                                         on (i.codeinstallation = mat_situ_pump.codesite AND mat_situ_pump.typesite = 7 AND
                                             ((mat_situ_pump.datesituation isnull OR mat_situ_pump.datesituation <= now()) AND
                                              (mat_situ_pump.datefinsituation isnull OR mat_situ_pump.datefinsituation >= now())))
                               left join mat_divers as mat_pump on (mat_situ_pump.id = mat_pump.id)
                               left join mat_divers_types as mat_pump_type on (mat_pump.type = mat_pump_type.typedivers)
                               left join mat_pompes as mat_pump_details on (mat_pump.id = mat_pump_details.id)
                               left join codes_sandre as sandre_pump_type
                                         on (sandre_pump_type.champ = 'POMPES.TYPE' AND
                                             sandre_pump_type.code = mat_pump_details.typepompe)
                               left join mat_divers_situations as mat_situ_counter
                                         on (mat_situ_pump.id = mat_situ_counter.codesite AND mat_situ_counter.typesite = 8 AND
                                             ((mat_situ_counter.datesituation isnull OR mat_situ_counter.datesituation <= now()) AND
                                              (mat_situ_counter.datefinsituation isnull OR mat_situ_counter.datefinsituation >= now())))
                               left join mat_divers as mat_counter on (mat_situ_counter.id = mat_counter.id)
                               left join mat_divers_types as mat_counter_type on (mat_counter.type = mat_counter_type.typedivers)
                               left join mat_comptages as mat_counter_details on (mat_counter.id = mat_counter_details.codeinstallation)
                               left join agri_prel as prel on (prel.codeinstallation = i.codeinstallation)
							   left join mat_codifications codif on (codif.id = mat_situ_counter.id)
                               where i.codeinstallation in ($ids)
                      order by i.codecommune, townName, codeparcellaire, code;""".as(InstallationFull.parser.*)

    }

    // Converts each parsed row into its export line after the connection is closed. The outer
    // order follows the SQL ORDER BY.
    installations.map(_.toExportedData)
  }

  /**
   * Lists the establishments attached to step `id` together with their basins, as
   * `ExportStepBasins` rows parsed directly from the result. `id` is used twice: once as
   * `codestep` to pick establishment links, and once to accept only basins belonging to that step.
   * The query has no ORDER BY, so row order is whatever the database returns.
   */
  override def getStepBasins(id: Int): Seq[ExportStepBasins] = {
    // The parser reads all rows before the connection is released, so the returned list does not
    // depend on an open connection.
    database.withConnection { implicit c =>
      // The outer inner join keeps only installations that appear in the step's establishment
      // links. An unknown step or a step without links gives an empty list. The basin condition
      // sits in the ON clause of the inner left join, so a link whose basin belongs to another
      // step still yields a row with null basin identifier and name. Internal references of links
      // active now are joined with commas, for example "R1,R2". That check requires a start
      // strictly before `now()` but accepts an end equal to it. An installation with several basin
      // links gets one row per link.
      SQL"""
                select
                    si.siret,
                    lienInstInt.internalRef,
                    i.nom,
                    i.codecommune townCode,
                    com.nom code,
                    i.x,
                    i.y,
                    getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                    getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                    si.icpe,
                    si.conventiondeversement dischargeAgreement,
                    getSandreLabel('ACTIVITES.CATEGORIE', si.categorieactivite::integer) categoryActivity,
                    si.codeactivite activityCode,
                    act1.libelle activityLibelle,
                    si.codeactivite2 activityCode2,
                    act2.libelle activityLibelle2,
                    si.codeactivite3 activityCode3,
                    act3.libelle activityLibelle3,
                    si.codeactivite4 activityCode4,
                    act4.libelle activityLibelle4,
                    si.personnel staff,
                    si.trancheeffectif effectiveTranche,
                    basin.identifiantbassin,
                    basin.nombassin
                from aep_installations i
                    left join inst_sites_indus si on i.codeinstallation = si.codeinstallation
                    left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                        from lien_installations_intervenants
                            where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                                group by codeinstallation) lienInstInt
                        on (lienInstInt.codeinstallation = i.codeinstallation)
                    left join communes com on (com.codecommune = i.codecommune)
                    left join inst_activites act1 on si.codeactivite = act1.codeactivite
                    left join inst_activites act2 on si.codeactivite2 = act2.codeactivite
                    left join inst_activites act3 on si.codeactivite3 = act3.codeactivite
                    left join inst_activites act4 on si.codeactivite4 = act4.codeactivite
                    left join codes_sandre cs on (i.typeprojection::integer = cs.code and cs.champ = 'PIEZOMETRES.TYPEPROJECTION')
                    inner join (
                        select isbe.codeinstallation, isb.identifiantbassin, isb.nombassin
                            from inst_step_bassins_etablissements isbe
                                left join inst_step_bassins isb on (isb.idbassin = isbe.idbassin and isb.codeinstallation = $id)
                            where codestep = $id
                    ) basin on (basin.codeinstallation = i.codeinstallation)
               """.as(ExportStepBasins.parser.*)
    }
  }

  /**
   * Returns one export line per observation of the campaign's stations that falls inside the
   * campaign's application window. Stations are matched to the campaign through
   * `campagnes_sites.codesite`. Each parsed `HydroObsCampaignData` row becomes a
   * `Seq[ExportedData]` through `toExportData`.
   */
  override def getHydroObsCampaign(idCampaign: Int): Seq[Seq[ExportedData]] = {
    // Parsing finishes inside the connection block. The `.map` after it converts the rows once the
    // connection has been released.
    database.withConnection { implicit c =>
      // The inner join on `campagnes` makes an unknown campaign id return no rows. Because the
      // WHERE tests `ho.codestation`, stations with no observations are dropped despite the left
      // join. The campaign's start and end are text parsed as DD/MM/YYYY, and a null bound leaves
      // that side open. For example, start "01/03/2020" keeps observations from midnight that day
      // onward, and end "31/03/2020" stops at midnight on 31 March, which drops later observations
      // that day. Observation type 1 takes its value label from the MODALITES_4 list, and every
      // other type takes it from MODALITES_5. The department code is the first two characters of
      // the commune code, so "33063" gives "33". A null head-of-basin flag yields 'Non'.
      SQL"""select sh.codehydro codestation,
                        sh.nom nomstation,
                        ho.dateobservation,
                        getsandrelabel('HYDRO.OBSERVATIONS', ho.typeobservation) typeobs,
                        ho.codeobservation codevaleur,
                        case
                            when ho.typeobservation = 1 then getsandrelabel('HYDRO.OBSERVATIONS_MODALITES_4', ho.codeobservation::integer)
                            else getsandrelabel('HYDRO.OBSERVATIONS_MODALITES_5', ho.codeobservation::integer)
                            end valeurobs,
                        ho.commentaire,
                        ho.loginmaj,
                        ho.datemaj,
                        case when sh.tetebassinversant is true then 'Oui' else 'Non' end tetebassin,
                        eh.nom nomentite,
                        c2.nom commune,
                        sh.codecommune,
                        substring(sh.codecommune, 1, 2) codedepartement,
                        sh.x ,
                        sh.y ,
                        cs.libelle projection
                 from stations_hydro sh
                          inner join campagnes c on (c.codecampagne = $idCampaign)
                          left join hydro_observations ho on (ho.codestation = sh.codestation)
                          left join entites_hydrogeologiques eh on (eh.codeentitehydro = sh.codehydrographique)
                          left join communes c2 on (c2.codecommune = sh.codecommune)
                          left join codes_sandre cs on (cs.champ = 'PIEZOMETRES.TYPEPROJECTION' and cs.code = sh.typeprojection)
                 where ho.codestation in (select cs.codesite from campagnes_sites cs where cs.codecampagne = $idCampaign)
                   and (c.datedebutapplication is null OR ho.dateobservation >= to_timestamp(c.datedebutapplication, 'DD/MM/YYYY'))
                   and (c.datefinapplication is null OR ho.dateobservation <= to_timestamp(c.datefinapplication, 'DD/MM/YYYY'));""".as(HydroObsCampaignData.parser.*)
    }.map(_.toExportData)
  }

}
