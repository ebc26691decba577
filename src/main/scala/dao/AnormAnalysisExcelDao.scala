/*
 * Reads analysis rows for one station, identified by its BSS code, and maps each row to
 * AnalysisExcel through its Anorm parser. The three methods run the same joined query over
 * chroniques_analyses and its sample, operation, code label, method, parameter and unit tables.
 * They differ only in how the parameter codes are chosen: an explicit list, the same list plus a
 * start date, or a stored selection. Each call borrows a connection from the injected Play
 * Database for the length of its query, and nothing is kept between calls.
 */
package dao

import anorm._
import dao.itf.AnalysisExcelDao
import javax.inject.Inject
import model.AnalysisExcel
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Only the injected Database is held; every method opens and releases its own connection inside
 * withConnection, so calls share no connection or result state.
 */
class AnormAnalysisExcelDao @Inject()(implicit database: Database)
    extends AnalysisExcelDao {

  /**
    * Get analyses for excel by params
    * @param codebss station code BSS
    * @param params params code
    * @return analyses for this station and these params
    */
  override def getAnalysisByParams(codebss: String,
                                   params: Seq[String]): Seq[AnalysisExcel] = {
    // An empty list returns an empty Seq without touching the database, because the query would
    // otherwise contain in() with nothing inside, which is not valid SQL. Otherwise $codebss below
    // is bound as a JDBC parameter, whereas #$paramsStr is spliced in as raw text, which is why
    // the codes are quoted by hand. A codebss that matches no station makes the station subquery
    // NULL, so the result is empty.
    if (params.isEmpty) Seq.empty else database.withConnection {
      // The implicit Connection c is what as(...) runs on and is only valid inside this block.
      // paramsStr wraps each code in single quotes and doubles inner quotes, so Seq("A1", "O'x")
      // becomes 'A1','O''x'. A null element becomes the text 'null' through String.valueOf.
      implicit c =>
        // quotes are doubled because the list is inlined into the query
        val paramsStr: String = params.map(param => s"'${String.valueOf(param).replace("'", "''")}'").mkString(",")
        // INNER JOINs drop analyses with no matching sample or operation, while LEFT JOINs keep
        // rows whose label, method, parameter or unit lookup fails, leaving those columns null;
        // seuil1 to seuil4 are constant nulls. The remark lookup compares as text, with a null
        // remark code treated as '0'. nomGroupeParametre is the max title name among default ('X')
        // typeListe 0 selections holding the parameter. nomSousGroupeParametre is the max name of
        // the title that is codeParent of such a default group. DISTINCT drops duplicate joined
        // rows, and rows are ordered by operation start date, then those two names.
        SQL"""
           SELECT DISTINCT   qpo.dateDebut,
                             ap.Nom as nomParametre,
                             au.Nom as nomUnite,
                             resultat,
                             codeRemarque,
                             qpo.qualification as codeQualification,
                             qpo.statut as codeStatut,
                             remarque.libelle as nomRemarque,
                             qualification.libelle as nomQualification,
                             statut.libelle as nomStatut,
                             null as seuil1,
                             null as seuil2,
                             null as seuil3,
                             null as seuil4,
                             ana.codeParametre,
                             ana.codeUnite,
                             au.symbole as symboleUnite,
                             ana.codeMethode,
                             methodes.LibelleLong as nomMethode,
                             (select max(apst.nom) from analyses_parametres_selections_titre apst, analyses_parametres_selections aps
                                where (ana.codeparametre=aps.codeparametre
                                and aps.code=apst.code and aps.typeListe=0 and apst.defaut='X')
                             ) as nomGroupeParametre,
                             (select max(ssgroupe.nom) from analyses_parametres_selections_titre as ssgroupe,
                                                            analyses_parametres_selections_titre as groupe,
                                                            analyses_parametres_selections aps
                                where ana.codeparametre=aps.codeparametre
                                and (groupe.codeParent=ssgroupe.code and ssgroupe.typeListe=0)
                                and (aps.code=groupe.code and groupe.typeListe=0 and groupe.defaut='X')
                             ) as nomSousGroupeParametre,
                             qpo.supportbiologique
               from
                 chroniques_analyses ana
                 INNER JOIN prelevements p
                    ON (ana.codeQualitometre=p.codeQualitometre AND ana.NumPrelevement=p.NumPrelevement)
                 INNER JOIN qualitometres_points_operations qpo
                    ON (p.codeQualitometre=qpo.codeQualitometre AND qpo.codeOperation=p.codeOperation)
                 LEFT JOIN codes_sandre as qualification
                    ON (qpo.qualification=qualification.code AND qualification.champ='ANALYSES.QUALIFICATION')
                 LEFT JOIN codes_sandre AS statut
                    ON (qpo.statut=statut.code AND statut.champ='ANALYSES.STATUT')
                 LEFT JOIN codes_sandre AS remarque
                    ON (coalesce(ana.codeRemarque, '0') = '' || remarque.code AND remarque.champ='ANALYSES.CODEREMARQUE')
                 LEFT JOIN methodes
                    ON (ana.CodeMethode=methodes.code)
                 LEFT JOIN analyses_parametres ap
                    ON (ana.CodeParametre=ap.code)
                 LEFT JOIN analyses_unites au
                    ON (ana.CodeUnite=au.code)
                 where qpo.codeQualitometre = (select codequalitometre from qualitometres where codebss = $codebss)
                 and ana.codequalitometre= qpo.codeQualitometre
                 and ana.codeparametre in(#$paramsStr)
               order by qpo.dateDebut asc, nomSousGroupeParametre ASC, nomGroupeParametre ASC
         """.as(AnalysisExcel.parser.*)
    }
  }

  /**
    * Get analyses for excel by params and date
    * @param codebss station code BSS
    * @param params params code
    * @param startDate date to get the first chronicle
    * @return analyses for this station and these params
    */
  override def getAnalysisByParamsAndDate(codebss: String,
                                          params: Seq[String],
                                          startDate: DateTime): Seq[AnalysisExcel] = {
    // Same guard as getAnalysisByParams: an empty parameter list means no query is run and the
    // result is an empty Seq.
    if (params.isEmpty) Seq.empty else database.withConnection {
      // Quoting of the parameter list, joins, computed columns and ordering are all identical to
      // getAnalysisByParams.
      implicit c =>
        // quotes are doubled because the list is inlined into the query
        val paramsStr: String = params.map(param => s"'${String.valueOf(param).replace("'", "''")}'").mkString(",")
        // The only difference from getAnalysisByParams is the final filter. startDate is turned
        // into a java.util.Date by toDate and bound as a parameter, and the comparison is
        // inclusive, so an operation starting exactly at startDate is kept. A startDate after
        // every operation of the station gives an empty Seq.
        SQL"""
           SELECT DISTINCT   qpo.dateDebut,
                             ap.Nom as nomParametre,
                             au.Nom as nomUnite,
                             resultat,
                             codeRemarque,
                             qpo.qualification as codeQualification,
                             qpo.statut as codeStatut,
                             remarque.libelle as nomRemarque,
                             qualification.libelle as nomQualification,
                             statut.libelle as nomStatut,
                             null as seuil1,
                             null as seuil2,
                             null as seuil3,
                             null as seuil4,
                             ana.codeParametre,
                             ana.codeUnite,
                             au.symbole as symboleUnite,
                             ana.codeMethode,
                             methodes.LibelleLong as nomMethode,
                             (select max(apst.nom) from analyses_parametres_selections_titre apst, analyses_parametres_selections aps
                                where (ana.codeparametre=aps.codeparametre
                                and aps.code=apst.code and aps.typeListe=0 and apst.defaut='X')
                             ) as nomGroupeParametre,
                             (select max(ssgroupe.nom) from analyses_parametres_selections_titre as ssgroupe,
                                                            analyses_parametres_selections_titre as groupe,
                                                            analyses_parametres_selections aps
                                where ana.codeparametre=aps.codeparametre
                                and (groupe.codeParent=ssgroupe.code and ssgroupe.typeListe=0)
                                and (aps.code=groupe.code and groupe.typeListe=0 and groupe.defaut='X')
                             ) as nomSousGroupeParametre,
                             qpo.supportbiologique
               from
                 chroniques_analyses ana
                 INNER JOIN prelevements p
                    ON (ana.codeQualitometre=p.codeQualitometre AND ana.NumPrelevement=p.NumPrelevement)
                 INNER JOIN qualitometres_points_operations qpo
                    ON (p.codeQualitometre=qpo.codeQualitometre AND qpo.codeOperation=p.codeOperation)
                 LEFT JOIN codes_sandre as qualification
                    ON (qpo.qualification=qualification.code AND qualification.champ='ANALYSES.QUALIFICATION')
                 LEFT JOIN codes_sandre AS statut
                    ON (qpo.statut=statut.code AND statut.champ='ANALYSES.STATUT')
                 LEFT JOIN codes_sandre AS remarque
                    ON (coalesce(ana.codeRemarque, '0') = '' || remarque.code AND remarque.champ='ANALYSES.CODEREMARQUE')
                 LEFT JOIN methodes
                    ON (ana.CodeMethode=methodes.code)
                 LEFT JOIN analyses_parametres ap
                    ON (ana.CodeParametre=ap.code)
                 LEFT JOIN analyses_unites au
                    ON (ana.CodeUnite=au.code)
                 where qpo.codeQualitometre = (select codequalitometre from qualitometres where codebss = $codebss)
                  and ana.codequalitometre= qpo.codeQualitometre
                 and ana.codeparametre in(#$paramsStr)
                 and qpo.datedebut >= ${startDate.toDate}
               order by qpo.dateDebut asc, nomSousGroupeParametre ASC, nomGroupeParametre ASC
         """.as(AnalysisExcel.parser.*)
    }
  }

  /**
    * Get analyses for excel by selection
    * @param codebss station code BSS
    * @param selectionCode selection code
    * @return analyses for this station and this selection
    */
  override def getAnalysisBySelection(codebss: String,
                                      selectionCode: String) : Seq[AnalysisExcel] = {
    // No empty-list guard is needed here. The parameter codes come from a subquery on
    // analyses_parametres_selections, and an unknown selectionCode only makes that subquery empty,
    // which is valid SQL and returns no rows.
    database.withConnection {
      // The implicit Connection c is used by as(...) below and is released when this block ends.
      implicit c =>
        // codebss and selectionCode are both bound as JDBC parameters, so neither needs hand
        // quoting. The selection subquery filters on aps.code alone, without the typeListe or
        // defaut conditions used for the group name columns. Joins, computed columns, DISTINCT and
        // ordering match getAnalysisByParams, and as(AnalysisExcel.parser.*) yields an empty Seq
        // when nothing matches.
        SQL"""
             SELECT DISTINCT   qpo.dateDebut,
                               ap.Nom as nomParametre,
                               au.Nom as nomUnite,
                               resultat,
                               codeRemarque,
                               qpo.qualification as codeQualification,
                               qpo.statut as codeStatut,
                               remarque.libelle as nomRemarque,
                               qualification.libelle as nomQualification,
                               statut.libelle as nomStatut,
                               null as seuil1,
                               null as seuil2,
                               null as seuil3,
                               null as seuil4,
                               ana.codeParametre,
                               ana.codeUnite,
                               au.symbole as symboleUnite,
                               ana.codeMethode,
                               methodes.LibelleLong as nomMethode,
                               (select max(apst.nom) from analyses_parametres_selections_titre apst, analyses_parametres_selections aps
                                  where (ana.codeparametre=aps.codeparametre
                                  and aps.code=apst.code and aps.typeListe=0 and apst.defaut='X')
                               ) as nomGroupeParametre,
                               (select max(ssgroupe.nom) from analyses_parametres_selections_titre as ssgroupe,
                                                              analyses_parametres_selections_titre as groupe,
                                                              analyses_parametres_selections aps
                                  where ana.codeparametre=aps.codeparametre
                                  and (groupe.codeParent=ssgroupe.code and ssgroupe.typeListe=0)
                                  and (aps.code=groupe.code and groupe.typeListe=0 and groupe.defaut='X')
                               ) as nomSousGroupeParametre,
                               qpo.supportbiologique
                 from
                  chroniques_analyses ana
                   INNER JOIN prelevements p
                      ON (ana.codeQualitometre=p.codeQualitometre AND ana.NumPrelevement=p.NumPrelevement)
                   INNER JOIN qualitometres_points_operations qpo
                      ON (p.codeQualitometre=qpo.codeQualitometre AND qpo.codeOperation=p.codeOperation)
                   LEFT JOIN codes_sandre as qualification
                      ON (qpo.qualification=qualification.code AND qualification.champ='ANALYSES.QUALIFICATION')
                   LEFT JOIN codes_sandre AS statut
                      ON (qpo.statut=statut.code AND statut.champ='ANALYSES.STATUT')
                   LEFT JOIN codes_sandre AS remarque
                      ON (coalesce(ana.codeRemarque, '0') = '' || remarque.code AND remarque.champ='ANALYSES.CODEREMARQUE')
                   LEFT JOIN methodes
                      ON (ana.CodeMethode=methodes.code)
                   LEFT JOIN analyses_parametres ap
                      ON (ana.CodeParametre=ap.code)
                   LEFT JOIN analyses_unites au
                      ON (ana.CodeUnite=au.code)
                   where qpo.codeQualitometre = (select codequalitometre from qualitometres where codebss = $codebss)
                   and ana.codequalitometre= qpo.codeQualitometre
                   and ana.codeparametre in (
                    select aps.codeparametre from analyses_parametres_selections aps where aps.code = $selectionCode
                   )
                 order by qpo.dateDebut asc, nomSousGroupeParametre ASC, nomGroupeParametre ASC""".as(AnalysisExcel.parser.*)
    }
  }
}
