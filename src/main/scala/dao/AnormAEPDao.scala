/*
 * Reads every row of the qualitometres table and flattens it into one wide record per row, with
 * its linked production units, installations, distribution units, sectors, water bodies, latest
 * network, owner, current operator, operation statistics and code labels, each row parsed into an
 * AEPModel. The only method borrows a connection from the injected Play Database and runs one
 * Anorm interpolated SQL statement. It maps the whole result with AEPModel.parser. Nothing is
 * cached or shared between calls, so each call opens and releases its own connection. Left joins
 * keep a station even when a kind of link is absent, leaving those columns null.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.AEPDao
import model.AEPModel
import play.api.db.Database

/**
 * The injected Database is the class's only field, and it is used only through withConnection.
 * Instances keep no per-call state, so concurrent calls each get their own connection.
 */
class AnormAEPDao @Inject()(implicit database: Database) extends AEPDao {

  /**
   * Returns stations ordered by codebss, and an empty qualitometres table yields an empty Seq. The
   * reseau and operation_stat subqueries give at most one row per station. The production,
   * installation, distribution, secteur, masse_eau, proprietaire and exploitant joins can match
   * several rows, so a station with two linked installations of different names appears twice. The
   * outer distinct removes only rows that are identical in every column.
   */
  override def getAEP(): Seq[AEPModel] =
    // withConnection hands the connection back to the pool when the block ends, including when it
    // throws. The implicit c is what the SQL interpolator and .as need. Query errors and parse
    // failures propagate to the caller, because .as throws rather than returning an error value.
    database.withConnection { implicit c =>
      // The interpolated string has no ${} parameters, so the text is sent as written. The aliases
      // are the column names AEPModel.parser receives, so renaming one changes what the parser
      // sees. The CASE turns typestation into a label: '1' gives 'COURS D''EAU [1]', and any
      // unlisted value or null gives 'N/A'. Date columns come back as DD/MM/YYYY strings through
      // to_char. The secteur subquery casts identifiant to varchar(20) so that it can be compared
      // with l.idstation. The reseau subquery uses distinct on with datedebut desc, which keeps
      // only each station's most recently started network. The exploitant subquery keeps links
      // that end today or later, or have no end, and whose referenceinterne is four characters
      // long, null or empty. operation_stat collapses operations per station into the earliest
      // start, the latest end and a count, and a station with no operations gets nulls there. The
      // codes_sandre joins also match on champ, so a code that exists under another field cannot
      // attach the wrong label.
      SQL"""select distinct
                                 production.nom as production_nom,
                                 production.identifiant as production_identifiant,
                                 secteur.libelle as secteur_nom,
                                 secteur.identifiant as secteur_identifiant,
                                 installation.nom as installation_nom,
                                 installation.identifiant as installation_identifiant,
                                 distribution.nom as distribution_nom,
                                 distribution.identifiant as distribution_identifiant,
                                 q.codequalitometre,
                                 q.codebss,
                                 q.nom,
                                 q.codenature as nature_code,
                                 nature.libelle as nature_libelle,
                                 case
                                   when q.typestation = '0' then 'POINT EAU SOUTERRAINE [0]'
                                   when q.typestation = '1' then 'COURS D''EAU [1]'
                                   when q.typestation = '2' then 'PLAN D''EAU [2]'
                                   when q.typestation = '3' then 'GRAND COURS D''EAU [3]'
                                   when q.typestation = '4' then 'MILIEU MARIN [4]'
                                   when q.typestation = '5' then 'AUTRE COURS D''EAU [5]'
                                   when q.typestation = '6' then 'SOURCE [6]'
                                   when q.typestation = '7' then 'EAU DISTRIBUEE [7]'
                                   when q.typestation = '8' then 'EAU TRAITEE [8]'
                                   else 'N/A'
                                     end as type_station,
                                 to_char(q.datecreation, 'DD/MM/YYYY') as datecreation,
                                 to_char(q.datefermeture, 'DD/MM/YYYY') as datefermeture,
                                 q.x,
                                 q.y,
                                 q.altitude,
                                 q.typeprojection as projection_code,
                                 proj.libelle as projection_nom,
                                 q.commentaires,
                                 q.localisation,
                                 q.prof_debut,
                                 q.prof_fin,
                                 q.codeetat,
                                 q.finalite,
                                 q.codecommune,
                                 com.nom as nom_commune, /*nom*/
                                 masse_eau.libelle as masse_eau_nom,
                                 masse_eau.code_me as masse_eau_code,
                                 reseau.libelle as reseau_nom,
                                 reseau.codereseau as reseau_code,
                                 q.codecontact as contact_code,
                                 con.nom as contat_nom,
                                 proprietaire.nom as proprietaire_nom,
                                 proprietaire.codeintervenant as proprietaire_code,
                                 exploitant.nom as exploitant_nom,
                                 exploitant.codeintervenant as exploitant_code,
                                 exploitant.referenceinterne as numero_contrat,
                                 to_char(operation_stat.date_debut_operation, 'DD/MM/YYYY') as date_debut_operation,
                                 to_char(operation_stat.date_fin_operation, 'DD/MM/YYYY') as date_fin_operation,
                                 operation_stat.count_operation
                 from qualitometres q left join
                          (select distinct * from aep_unites_prod aup, lien_stations l
                           where typestation = 5
                             and typestationliee = 3
                             and aup.identifiant = l.idstation) production
                          on (q.codebss = production.idstationliee)
                                      left join (select distinct * from aep_installations aei, lien_stations l
                                                 where typestation = 7
                                                   and typestationliee = 3
                                                   and aei.identifiant = l.idstation) installation
                          on (q.codebss = installation.idstationliee)
                                      left join (select distinct * from aep_udi au, lien_stations l
                                                 where typestation = 6
                                                   and typestationliee = 3
                                                   and au.identifiant = l.idstation) distribution
                          on (q.codebss = distribution.idstationliee)
                                      left join (select distinct * from aep_secteurs aes, lien_stations l
                                                 where typestation = 8
                                                  and typestationliee = 3
                                                  and aes.identifiant::varchar(20) = l.idstation) secteur
                          on (q.codebss = secteur.idstationliee)
                                      left join (select distinct lqm.*, me.libelle from masses_eaux me, lien_qualito_masse_eau lqm
                                                 where me.code_me = lqm.code_me) masse_eau
                          on (q.codequalitometre = masse_eau.codequalitometre)
                                      left join (select distinct on (lqr.codequalitometre) lqr.codequalitometre, lqr.codereseau, lqr.datedebut, re.libelle from reseaux re, lien_qualito_reseaux lqr
                                                 where re.codereseau = lqr.codereseau
                                                 order by lqr.codequalitometre, lqr.datedebut desc) reseau
                          on (q.codequalitometre = reseau.codequalitometre)
                                      left join (select distinct lqi.*, int.nom from intervenants int, lien_qualito_intervenants lqi
                                                 where int.codeintervenant = lqi.codeintervenant
                                                   and lqi.typeintervenant = 0
                                                   /*and (lqi.datefin >= '2019-09-24' or lqi.datefin is null)*/) proprietaire
                          on (q.codequalitometre = proprietaire.codequalitometre)
                                      left join (select distinct lqi.*, int.nom from intervenants int, lien_qualito_intervenants lqi
                                                 where int.codeintervenant = lqi.codeintervenant
                                                   and lqi.typeintervenant = 4
                                                   and (lqi.datefin >= current_date or lqi.datefin is null)
                                                and (length(lqi.referenceinterne)=4 or lqi.referenceinterne is null or lqi.referenceinterne = '')) exploitant
                          on (q.codequalitometre = exploitant.codequalitometre)
                                      left join (select distinct qpo.codequalitometre, min(qpo.datedebut) as date_debut_operation, max(qpo.datefin) as date_fin_operation, count(qpo.codeoperation) as count_operation from qualitometres_points_operations qpo group by qpo.codequalitometre)operation_stat
                          on (q.codequalitometre = operation_stat.codequalitometre)
                                      left join codes_sandre proj
                          on(q.typeprojection = proj.code and proj.champ = 'PIEZOMETRES.TYPEPROJECTION')
                                      left join codes_sandre nature
                          on(q.codenature = nature.code and nature.champ = 'PIEZOMETRES.CODENATURE')
                                      left join communes com
                          on(q.codecommune = com.codecommune)
                                      left join contacts con
                          on(q.codecontact = con.codecontact)
           order by q.codebss""".as(AEPModel.parser.*)
    }
}
