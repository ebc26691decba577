package controllers.exportTmp.STEPFlow

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import controllers.exportTmp.STEPFlow.model.{Flow_Declaration_Etablis, Flow_Emissions_Conv_Etablis, Flow_Emissions_Theo, Flow_Etablissements}

/**
 * The inputs of the STEP flow (IAEau EMISSION_SIEAU) of a wastewater treatment plant (STEP): the establishments linked to
 * it in inst_step_bassins_etablissements (codestep), and their emissions. Each method runs on the caller's connection and
 * returns the columns in the order of its row's positional parser.
 */
@ImplementedBy(classOf[AnormSTEPFlowDao])
trait STEPFlowDao {
  def get_Etablissements(idInstallation: Int)(implicit c: Connection): Seq[Flow_Etablissements]

  def get_Emissions_Theo(idInstallation: Int, parameters: Seq[String])(implicit c: Connection): Seq[Flow_Emissions_Theo]

  def get_Emissions_Conv_Etablis(idInstallation: Int)(implicit c: Connection): Seq[Flow_Emissions_Conv_Etablis]

  def get_Declaration_Etablis(idInstallation: Int)(implicit c: Connection): Seq[Flow_Declaration_Etablis]
}

class AnormSTEPFlowDao extends STEPFlowDao {

  /**
   * One row per establishment of the STEP: installation type, name, town name, siret, town code, activity code and label,
   * discharge agreement, activity category label, ICPE, x, y, the STEP's code and name, staff band, and the basin of the
   * STEP it discharges into.
   */
  def get_Etablissements(idInstallation: Int)(implicit c: Connection): Seq[Flow_Etablissements] =
    SQL"""
         select ait.libelle, i.nom, com.nom, si.siret, i.codecommune, si.codeactivite, act.libelle, si.conventiondeversement,
                getSandreLabel('ACTIVITES.CATEGORIE', si.categorieactivite::integer), si.icpe, i.x, i.y,
                step.identifiant, step.nom, si.trancheeffectif, basin.identifiantbassin, basin.nombassin
         from inst_step_bassins_etablissements isbe
             join aep_installations i on i.codeinstallation = isbe.codeinstallation
             left join inst_sites_indus si on si.codeinstallation = i.codeinstallation
             left join aep_installations_types ait on ait.typeinstallation = i.typeinstallation
             left join communes com on com.codecommune = i.codecommune
             left join inst_activites act on act.codeactivite = si.codeactivite
             left join aep_installations step on step.codeinstallation = isbe.codestep
             left join inst_step_bassins basin on (basin.idbassin = isbe.idbassin and basin.codeinstallation = isbe.codestep)
         where isbe.codestep = $idInstallation
         order by si.siret, i.codeinstallation
       """.as(Flow_Etablissements.parser.*)

  /**
   * The theoretical emissions of each establishment's activity category (inst_emissions_theoriques), for the given
   * parameters only: siret, staff band, category, data source, parameter code and name, kg/day a firm and an employee.
   */
  def get_Emissions_Theo(idInstallation: Int, parameters: Seq[String])(implicit c: Connection): Seq[Flow_Emissions_Theo] =
    if (parameters.isEmpty) Nil else
      SQL"""
           select si.siret, si.trancheeffectif, si.categorieactivite, t.sourcedonnees, t.codeparametre, p.nom,
                  t.fluxkgjourentreprise, t.fluxkgjouremploye
           from inst_step_bassins_etablissements isbe
               join inst_sites_indus si on si.codeinstallation = isbe.codeinstallation
               join inst_emissions_theoriques t on t.categorieactivite = si.categorieactivite
               left join analyses_parametres p on p.code = t.codeparametre
           where isbe.codestep = $idInstallation and t.codeparametre in ($parameters)
           order by si.siret, t.codeparametre
         """.as(Flow_Emissions_Theo.parser.*)

  /**
   * The analyses of the qualitometers linked to each establishment (lien_stations, installation 7 to qualitometer 3):
   * qualitometer id, name, town code and name, siret, establishment, activity code and label, parameter code and name,
   * result and comment.
   */
  def get_Emissions_Conv_Etablis(idInstallation: Int)(implicit c: Connection): Seq[Flow_Emissions_Conv_Etablis] =
    SQL"""
         select q.codequalitometre::varchar, q.nom, q.codecommune, com.nom, si.siret, i.nom, si.codeactivite, act.libelle,
                a.codeparametre, p.nom, a.resultat, a.commentaireanalyse
         from inst_step_bassins_etablissements isbe
             join aep_installations i on i.codeinstallation = isbe.codeinstallation
             left join inst_sites_indus si on si.codeinstallation = i.codeinstallation
             left join inst_activites act on act.codeactivite = si.codeactivite
             join lien_stations l on (l.typestation = 7 and l.typestationliee = 3 and l.idstation = i.identifiant)
             join qualitometres q on q.codebss = l.idstationliee
             left join communes com on com.codecommune = q.codecommune
             join chroniques_analyses a on a.codequalitometre = q.codequalitometre
             left join analyses_parametres p on p.code = a.codeparametre
         where isbe.codestep = $idInstallation
         order by si.siret, q.codequalitometre, a.codeparametre, a.dateanalyse
       """.as(Flow_Emissions_Conv_Etablis.parser.*)

  /**
   * The last year's declaration of each pollutant of each establishment (inst_declarations_etablissements): installation
   * code, name, town code and name, siret, establishment, activity code and label, pollutant (parameter code), quantity
   * and unit.
   */
  def get_Declaration_Etablis(idInstallation: Int)(implicit c: Connection): Seq[Flow_Declaration_Etablis] =
    SQL"""
         select distinct on (i.codeinstallation, d.polluant) i.identifiant, i.nom, i.codecommune, com.nom, si.siret, i.nom,
                si.codeactivite, act.libelle, d.polluant, d.quantite, d.unite
         from inst_step_bassins_etablissements isbe
             join aep_installations i on i.codeinstallation = isbe.codeinstallation
             join inst_declarations_etablissements d on d.codeinstallation = i.codeinstallation
             left join inst_sites_indus si on si.codeinstallation = i.codeinstallation
             left join inst_activites act on act.codeactivite = si.codeactivite
             left join communes com on com.codecommune = i.codecommune
         where isbe.codestep = $idInstallation
         order by i.codeinstallation, d.polluant, d.annee desc
       """.as(Flow_Declaration_Etablis.parser.*)
}
