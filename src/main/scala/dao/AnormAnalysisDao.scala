/*
 * Reads water-quality samples and analysis results from a relational database with Anorm, for
 * export and search. Each method turns optional search criteria into SQL text fragments that are
 * appended to a where clause, and, where placeholders are used, collects the matching named
 * parameters in a separate list. The fragments and that list must stay in step, because Anorm
 * fails when a {name} placeholder has no bound value. Some values are bound as parameters, while
 * dates, producer, laboratory, group, network and campaign codes are written straight into the
 * text. searchAnalysis runs one query to find matching stations and then one query per station;
 * the other methods run a single query each.
 */
package dao

import anorm.SqlParser._
import anorm._
import controllers.fileExport.researchExport.CsvQualityExportResult
import dao.itf.AnalysisDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.quality.domain.SearchAnalysisResult
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.domain.output.SearchAnalysisOutput
import fr.aquasys.daeau.quality.model.QualitometerLight
import javax.inject.Inject
import play.api.db.Database
import zennera.model.{ExportZenneraAnalysisOutput, ExportZenneraSampleOutput}
import fr.aquasys.utils.{DateUtil, StringUtil}

import scala.util.{Failure, Success, Try}

/**
 * The injected Database is implicit, and each method opens its own transaction or connection
 * through it. No state is kept between calls.
 */
class AnormAnalysisDao @Inject()(implicit database: Database) extends AnalysisDao {

  /**
   * Relies on Anorm's implicit tuple conversion, so a single string value is bound to the
   * placeholder {name}.
   */
  private def namedParam(name: String, value: String): NamedParameter = name -> value

  /**
   * The Seq overload lets Anorm expand one placeholder into a comma-separated list of bound
   * values, so a fragment such as "IN ({parameters})" matches every element.
   */
  private def namedParam(name: String, values: Seq[String]): NamedParameter = name -> values

  /**
   * Exports the samples of one station, selected by its codebss value, in ascending sample number.
   * Only the producer and the date and campaign criteria are applied here. The start and end
   * bounds both compare p.datedebut and are written as yyyy-MM-dd date literals into the text. The
   * qualitometer argument is bound as a parameter through $ interpolation, while #$ splices the
   * built fragments in as raw SQL.
   */
  override def export_zennera_prelevements(criterias : SearchAnalysisInput, qualitometer : String, campaignIds : Option[Seq[Int]]): Seq[ExportZenneraSampleOutput] = database.withTransaction { implicit c =>
    var request = ""
    if(criterias.startDate.isDefined)
      request += " and p.datedebut >= CAST('" + criterias.startDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
    if(criterias.endDate.isDefined)
      request += " and p.datedebut <= CAST('" + criterias.endDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
    if(criterias.producer.isDefined)
      request += " and qpo.codeproducteur = " + criterias.producer.get

    // The campaign join is kept apart from the where fragments because it must be spliced into the
    // FROM clause right after qpo: its condition refers to qpo.codecampagne. When campaignIds is
    // None or empty, both strings stay empty and no campaign filter applies.
    var campaignJoins = ""
    // The join is a left join, but the where conditions added here require cpn_sites columns to
    // match. Samples whose operation has no matching campaign site are therefore dropped.
    if (campaignIds.isDefined && campaignIds.get.nonEmpty) {
      request += " and cpn_sites.codecampagne IN (" + StringUtil.inList(campaignIds.get) + ")"
      request += " and cpn_sites.codesite = qpo.codequalitometre and cpn_sites.typestation = 3" // 3 => station qualitomètre
      campaignJoins += " left join campagnes_sites cpn_sites on cpn_sites.codecampagne = qpo.codecampagne"
    }

            // Each sample joins its operation row in qpo on station and operation code. Producer
            // and sampler details come from intervenants through left joins, so missing codes give
            // null columns rather than lost rows. heuredebut falls back to datedebut when no start
            // time is stored.
            SQL"""  select  p.numprelevement,
                     p.datedebut,
                     coalesce(p.heuredebut, p.datedebut) heuredebut,
                     p.referenceproducteurprincipal  ,
                     i.siret as siret_producteur,
                     i.codesandre as sandre_producteur,
                     i.nom as nom_producteur ,
                     i2.siret as siret_preleveur,
                     i2.codesandre as sandre_preleveur,
                     sup.code as code_support,
                     sup.nom as lbl_support,
                     p.codeoperation,
                     p.codesupportprincipal,
                      q.prof_debut,
                    q.prof_fin
                     from
                      prelevements p   left join analyses_supports sup on sup.code= p.codesupportprincipal ,
                      qualitometres_points_operations qpo #$campaignJoins
                      left join   intervenants i on i.codeintervenant = qpo.codeproducteur 
                      left join   intervenants i2 on i2.codeintervenant = qpo.codepreleveur  ,
                     qualitometres q
                    where
                       p.codequalitometre=q.codequalitometre
                        and p.codequalitometre =qpo.codequalitometre
                       and p.codeoperation =qpo.codeoperation
                     and q.codebss= $qualitometer
                     #$request
                       order by p.numprelevement asc
                  """.as(ExportZenneraSampleOutput.parser.*)
  }

  /**
   * Exports every analysis of one sample, identified by prel, at the station with the given
   * codebss. The station filter appears twice, once as a subquery and once through the join to
   * qualitometres, and both use the same bound value. Results are ordered by analysis number.
   */
  override def export_zennera_analyses(prel : Int, qualitometer : String, campaignIds : Option[Seq[Int]]): Seq[ExportZenneraAnalysisOutput] = database.withTransaction { implicit c =>
    // This follows the same campaign logic as export_zennera_prelevements. Here the join text
    // lands after qpo's own left joins, and the where text lands at the very end of the where
    // clause.
    var campaignWhere = ""
    var campaignJoins = ""
    if (campaignIds.isDefined && campaignIds.get.nonEmpty) {
      campaignWhere += " and cpn_sites.codecampagne IN (" + StringUtil.inList(campaignIds.get) + ")"
      campaignWhere += " and cpn_sites.codesite = qpo.codequalitometre and cpn_sites.typestation = 3" // 3 => station qualitomètre
      campaignJoins += " left join campagnes_sites cpn_sites on cpn_sites.codecampagne = qpo.codecampagne"
    }

    // In the select, qualification falls back from the analysis value to the operation's
    // qualification and then to '4'. The measure status falls back to the operation's status and
    // then to '1'. The fraction falls back to the sample's main fraction.
    SQL"""
                    select
                a.numanalyse,
                a.dateanalyse,
                a.dateanalyse,
                qpo.codeproducteur,
                a.codelabo,
                ii.siret as siret_labo,
                ii.nom as lbl_labo,
                a.accreditation,
                a.resultat,
                a.codeparametre,
                ap.nom as lbl_parametre,
                a.codeunite,
                au.nom as lbl_unite,
                a.coderemarque,
                a.codelieu,
                a.codedifficulte,
                a.statutmesure,
                qp.profdebut,
                qp.proffin,
                coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                m.code as codemethode,
                m.nom as lbl_methode,
                coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                af.nom as lbl_fraction,
                p.codemethodefractionprincipal,
                mf.nom as lbl_methodefraction,
                p.codesupportprincipal as codesupport,
                sup.nom as lbl_support,
                coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure,
                a.commentaireanalyse,
                a.commentaireresultat,
                a.numechantillon,
                a.incertitudeanalytique,
                a.codesolvant,
                a.resultatref,
                a.limitequantification,
                a.limitedetection,
                a.seuilsaturation,
                a.volumefiltre,
                qpo.codeproducteur::integer as codeproducteurprincipal,
                qp.identifiant as codepoint,
                qp.nom as nompoint,
                q.prof_debut,
                q.prof_fin,
                ii.codesandre as sandre_labo,
                iii.siret as siret_producer,
                iii.codesandre as sandre_producer,
                au.symbole
            from
                chroniques_analyses  a
                    left join analyses_unites au on au.code = a.codeunite
                    left join analyses_parametres ap on ap.code = a.codeparametre
                    left join analyses_fractions af   on af.code = a.codefraction
                    left join methodes m  on m.code =a.codemethode
                    left join   intervenants ii on ii.codeintervenant = a.codelabo,
                qualitometres q,
                prelevements p left join   intervenants i on i.codeintervenant = p.codeproducteurprincipal
                               left join analyses_supports sup on sup.code= p.codesupportprincipal
                               left join analyses_fractions mf   on mf.code = p.codemethodefractionprincipal,
                qualitometres_points_operations qpo
                    left join qualitometres_points qp on qpo.codequalitometre = qp.codequalitometre
                    and qp.codepoint = qpo.codepoint
                    left join   intervenants iii on iii.codeintervenant = qpo.codeproducteur
                    #$campaignJoins
            where
                    a.numprelevement = $prel
              and  a.codeQualitometre = (select codequalitometre from qualitometres where codebss = $qualitometer )
              and  a.numprelevement = p.numprelevement
              and p.codequalitometre=q.codequalitometre
              and  qpo.codeoperation = p.codeoperation
              and a.codequalitometre =q.codequalitometre
              and a.codequalitometre = qpo.codequalitometre
              and q.codebss= $qualitometer
              #$campaignWhere
            order by  numanalyse asc
                            """.as(ExportZenneraAnalysisOutput.parser.*)
  }

  /**
   * Searches analyses for the stations in criterias.stations and wraps each row with the
   * QualitometerLight whose id matches its station. It runs in one transaction: a first query
   * lists the stations that have operations in the date range, and then one query is run per
   * station found. The filter fragments and the params list are built once and shared by every
   * per-station query.
   */
  override def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]): Seq[SearchAnalysisOutput] = database.withTransaction { implicit c =>
    var request = ""
    var tables = ""
    var params = Seq.empty[NamedParameter]

    // Both date bounds are always present. When a bound is missing, a fixed far-past or far-future
    // literal takes its place.
    if(criterias.startDate.isDefined)
      request += " and p.datedebut >= CAST('" + criterias.startDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
    else
      request += " and p.datedebut >= CAST('1900-01-01' as DATE)"

    if(criterias.endDate.isDefined)
      request += " and p.datedebut <= CAST('" + criterias.endDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
    else
      request += " and p.datedebut <= CAST('3000-12-31' as DATE)"

    // This query runs before any other filter is appended, so request holds only the p.datedebut
    // bounds at this point. The later fragments refer to aliases a, qpo and qp, which this query
    // does not have. Moving this block below them would make the station lookup fail. With no
    // stations the result is Nil, and the whole method then returns an empty Seq.
    val idsFound: Seq[Double] =
      if(criterias.stations.isEmpty)
        Nil
      else {
        val stations = criterias.stations
        SQL"""SELECT DISTINCT p.codequalitometre FROM qualitometres_points_operations p WHERE p.codequalitometre IN ($stations) #$request"""
          .as(scalar[Double].*)
      }

    // When a single parameter and a parameter list are both given, the single one wins. The list
    // is used only when it is defined and non-empty. The producer, laboratory and unit filters
    // below follow the same rule.
    if(criterias.parameter.isDefined) {
      request += " and a.codeparametre = {parameter}"
      params :+= namedParam("parameter", criterias.parameter.get.toString)
    } else if(criterias.parameters.isDefined && criterias.parameters.get.nonEmpty) {
      request += " and a.codeparametre IN ({parameters})"
      params :+= namedParam("parameters", criterias.parameters.get.map(_.toString))
    }

    // The group code is compared with the deepest group level filled in for each parameter.
    // coalesce takes codeusagegroupe5 first and falls back level by level to codeusagegroupe.
    if(criterias.groupCode.isDefined)
      request += "and a.codeparametre in (select codeparametre from analyses_parametres_groupes where coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = " + criterias.groupCode.get + ")"

    // A producer matches if it is the sample's main producer, the operation's producer or the
    // analysis's own producer. For example, producer 12 adds three equality tests on 12, joined by
    // or.
    if(criterias.producer.isDefined){
      val producerCode = criterias.producer.get.toString
      request += " and (p.codeproducteurprincipal = " + producerCode + " or qpo.codeproducteur = " + producerCode + " or a.codeproducteur=" + producerCode + ")"
    } else if(criterias.producers.isDefined && criterias.producers.get.nonEmpty){
      val producersCode = criterias.producers.get.mkString(",")
      request += " and (p.codeproducteurprincipal in (" + producersCode + ") or qpo.codeproducteur in (" + producersCode + ") or a.codeproducteur in (" + producersCode + "))"
    }
    // A laboratory matches either the sample's main laboratory or the laboratory on the analysis
    // itself.
    if(criterias.laboratory.isDefined){
      val laboratoryCode = criterias.laboratory.get.toString
      request += " and (p.codelaboprincipal = " + laboratoryCode + " or a.codelabo = " + laboratoryCode + ")"
    } else if(criterias.laboratories.isDefined && criterias.laboratories.get.nonEmpty){
      val laboratoriesCode = criterias.laboratories.get.mkString(",")
      request += " and (p.codelaboprincipal in (" + laboratoriesCode + ") or a.codelabo in (" + laboratoriesCode + "))"
    }
    if(criterias.qualification.isDefined) {
      request += " and a.codequalification = {qualification}"
      params :+= namedParam("qualification", criterias.qualification.get.toString)
    }

    if(criterias.status.isDefined) {
      request += " and a.statutmesure = {status}"
      params :+= namedParam("status", criterias.status.get.toString)
    }

    // An explicitly empty selection does not remove the filter. It compares codeparametre with the
    // single text value 'NULL', so the query is still restricted.
    if(criterias.selectionResults.isDefined){
      if(criterias.selectionResults.get.isEmpty)
        request += " and a.codeparametre in ('NULL')"
      else {
        request += " and a.codeparametre in ({selectionResults})"
        params :+= namedParam("selectionResults", criterias.selectionResults.get.map(_.toString))
      }
    }
    // When a sample has no main support, the filter falls back to the operation's biological
    // support, compared as a number. Otherwise the sample's support code is compared as text. The
    // same {support} value is bound at both places.
    if(criterias.support.isDefined) {
      request += " and (case when p.codesupportprincipal is null then qpo.supportbiologique = CAST({support} AS numeric) else p.codesupportprincipal = {support} end)"
      params :+= namedParam("support", criterias.support.get.toString)
    }

    if(criterias.unit.isDefined) {
      request += " and a.codeunite = {unit}"
      params :+= namedParam("unit", criterias.unit.get.toString)
    } else if(criterias.units.isDefined && criterias.units.get.nonEmpty){
      request += " and a.codeunite in ({units})"
      params :+= namedParam("units", criterias.units.get.map(_.toString))
    }
    if(criterias.method.isDefined) {
      request += " and qpo.protocolebiologique = {method}"
      params :+= namedParam("method", criterias.method.get.toString)
    }

    if(criterias.point.isDefined) {
      request += " and qp.identifiant = {point}"
      params :+= namedParam("point", criterias.point.get.toString)
    }

    // The network filter needs an extra table. It is added to the FROM list through tables, which
    // starts with a comma, and is tied to the sample's operation and the analysis's station in the
    // where fragment.
    if(criterias.network.isDefined){
      tables += ", qualitometres_points_operations_dispositifs qpod"
      request += " and p.codeoperation = qpod.codeoperation and a.codequalitometre = qpod.codequalitometre and qpod.codedispositif = {network}"
      params :+= namedParam("network", criterias.network.get.toString)
    }

    // This excludes analyses whose remark code is in the fixed list. It applies only when
    // quantificationControl is Some(true).
    if (criterias.quantificationControl.isDefined && criterias.quantificationControl.get)
      request += " and a.coderemarque not in ('2', '3', '5', '7', '10')"

    // A station id returned by the first query that has no match among the given qualitometers is
    // skipped (the None branch). Ids are compared as Double, because the station lookup reads them
    // with scalar[Double].
    idsFound.flatMap(id => {
      qualitometers.find(_.id == id) match{
        case Some(qualitometer) => {
          // Each station's query runs under its own savepoint. If it fails, rolling back to that
          // savepoint lets the queries for the remaining stations still run in the same
          // transaction, since PostgreSQL refuses further statements after an error until such a
          // rollback.
          val save = c.setSavepoint()
          // The s-interpolator splices tables and request in as plain text. Anorm then binds the
          // collected params, plus qualitometerCode for this station, to the {name} placeholders.
          // qualitometerCode is used twice in the query.
          Try(
            SQL(s"""
                                select
                                    a.numanalyse,
                                    a.numprelevement,
                                    a.codequalitometre,
                                    a.dateanalyse,
                                    a.dateanalyse heureanalyse,
                                    qpo.codeproducteur,
                                    a.codelabo,
                                    a.accreditation,
                                    a.resultat,
                                    a.codeparametre,
                                    a.codeunite,
                                    a.coderemarque,
                                    coalesce(a.codelieu, p.codelieuprincipal) as codelieu,
                                    a.codedifficulte,
                                    coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                                    a.codemethode,
                                    coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                                    p.codemethodefractionprincipal codemethodefraction,
                                    p.codesupportprincipal as codesupport,
                                    coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure,
                                    a.commentaireanalyse,
                                    a.commentaireresultat,
                                    a.numechantillon,
                                    a.incertitudeanalytique,
                                    a.codesolvant,
                                    a.resultatref,
                                    a.limitequantification,
                                    a.limitedetection,
                                    a.seuilsaturation,
                                    a.volumefiltre,
                                    p.numoperation,
                                    p.datedebut,
                                    coalesce(qpo.codeproducteur, p.codeproducteurprincipal)::integer as codeproducteurprincipal,
                                    qpo.codepreleveur,
                                    p.codeoperation,
                                    p.codesupportprincipal,
                                    qp.identifiant as codepoint,
                                    qp.nom as nompoint
                                from
                                    chroniques_analyses  a,
                                    prelevements p,
                                    qualitometres q,
                                    qualitometres_points_operations qpo
                                        left join qualitometres_points qp on qpo.codequalitometre = qp.codequalitometre
                                        and qp.codepoint = qpo.codepoint
                                    ${tables}
                                where
                                    a.codeQualitometre = (select codequalitometre from qualitometres where codebss = {qualitometerCode} )
                                    and a.numprelevement = p.numprelevement
                                    and p.codequalitometre=q.codequalitometre
                                    and p.codeoperation = qpo.codeoperation
                                    and a.codequalitometre = qpo.codequalitometre
                                    and q.codebss={qualitometerCode}
                                    ${request}
                            """).on((params :+ (("qualitometerCode" -> qualitometer.code): NamedParameter)): _*).as(SearchAnalysisResult.parser.*)) match {
            // A failing station is printed, rolled back to its savepoint and contributes no rows.
            // The search goes on with the next id.
            case Failure(exept) => print(exept); c.rollback(save); Nil
            // Releasing the savepoint on success keeps this station's work in the enclosing
            // transaction.
            case Success(res) => {
              c.releaseSavepoint(save)
              res.map(analysis => SearchAnalysisOutput(analysis, qualitometer))
            }
          }
        }
        case None => Nil
      }
    })
  }

  /**
   * Builds the rows of a CSV export of analyses for the requested stations. It uses a plain
   * connection and a single query that left-joins the labels for station, laboratory, producer,
   * sampler, parameter, unit, support, fraction and point. Each result row becomes one Seq of
   * ExportedData through toExport.
   */
  override def exportAnalysisCSV(criterias: SearchAnalysisInput) : Seq[Seq[ExportedData]] = database.withConnection { implicit c =>
    // Without stations no query is run and the export is empty.
    if(criterias.stations.isEmpty)
      Nil
    else {
      // The station list opens the where clause. Every later fragment therefore starts with "and",
      // and request is never empty when it is spliced after where.
      var request = "cha.codequalitometre in (" + StringUtil.inList(criterias.stations) + ")"
      var joins = ""
      var params = Seq.empty[NamedParameter]

      // The start date is moved to the start of its day, and the end date goes through
      // DateUtil.setMaxDay, before both are written as literals by DateUtil.getPostgreDate.
      if(criterias.startDate.isDefined)
        request += " and p.datedebut >= " + DateUtil.getPostgreDate(criterias.startDate.get.withTimeAtStartOfDay())
      if(criterias.endDate.isDefined)
        request += " and p.datedebut <= " + DateUtil.getPostgreDate(DateUtil.setMaxDay(criterias.endDate.get))

      if(criterias.parameter.isDefined) {
        request += " and cha.codeparametre = {parameter}"
        params :+= namedParam("parameter", criterias.parameter.get.toString)
      } else if(criterias.parameters.isDefined && criterias.parameters.get.nonEmpty) {
        request += " and cha.codeparametre IN ({parameters})"
        params :+= namedParam("parameters", criterias.parameters.get.map(_.toString))
      }

      if(criterias.groupCode.isDefined)
        request += "and cha.codeparametre in (select codeparametre from analyses_parametres_groupes where coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = " + criterias.groupCode.get + ")"

      // Unlike searchAnalysis, producers here are matched only against the sample's main producer
      // and the operation's producer, not against the analysis.
      if(criterias.producer.isDefined){
        val producerCode = criterias.producer.get.toString
        request += " and (p.codeproducteurprincipal = " + producerCode + " or qpo.codeproducteur = " + producerCode + ")"
      } else if(criterias.producers.isDefined && criterias.producers.get.nonEmpty){
        val producersCode = criterias.producers.get.mkString(",")
        request += " and (p.codeproducteurprincipal in (" + producersCode + ") or qpo.codeproducteur in (" + producersCode + "))"
      }
      if(criterias.laboratory.isDefined){
        val laboratoryCode = criterias.laboratory.get.toString
        request += " and (p.codelaboprincipal = " + laboratoryCode + " or cha.codelabo = " + laboratoryCode + ")"
      } else if(criterias.laboratories.isDefined && criterias.laboratories.get.nonEmpty){
        val laboratoriesCode = criterias.laboratories.get.mkString(",")
        request += " and (p.codelaboprincipal in (" + laboratoriesCode + ") or cha.codelabo in (" + laboratoriesCode + "))"
      }
      if(criterias.qualification.isDefined) {
        request += " and cha.codequalification = {qualification}"
        params :+= namedParam("qualification", criterias.qualification.get.toString)
      }

      if(criterias.status.isDefined) {
        request += " and cha.statutmesure = {status}"
        params :+= namedParam("status", criterias.status.get.toString)
      }

      if(criterias.selectionResults.isDefined){
        if(criterias.selectionResults.get.isEmpty)
          request += " and cha.codeparametre in ('NULL')"
        else {
          request += " and cha.codeparametre in ({selectionResults})"
          params :+= namedParam("selectionResults", criterias.selectionResults.get.map(_.toString))
        }
      }

      // Here either support column may match, joined by or. searchAnalysis instead picks one
      // column depending on whether the sample's support is null.
      if(criterias.support.isDefined) {
        request += " and (qpo.supportbiologique = CAST({support} AS numeric) or p.codesupportprincipal = {support})"
        params :+= namedParam("support", criterias.support.get.toString)
      }
      // The fraction filter exists only in this export.
      if(criterias.fraction.isDefined) {
        request += " and cha.codefraction = {fraction}"
        params :+= namedParam("fraction", criterias.fraction.get.toString)
      }

      if(criterias.unit.isDefined) {
        request += " and cha.codeunite = {unit}"
        params :+= namedParam("unit", criterias.unit.get.toString)
      } else if(criterias.units.isDefined && criterias.units.get.nonEmpty){
        request += " and cha.codeunite in ({units})"
        params :+= namedParam("units", criterias.units.get.map(_.toString))
      }
      if(criterias.method.isDefined) {
        request += " and qpo.protocolebiologique = {method}"
        params :+= namedParam("method", criterias.method.get.toString)
      }

      if(criterias.point.isDefined) {
        request += " and qp.identifiant = {point}"
        params :+= namedParam("point", criterias.point.get.toString)
      }

      // The network code refers to alias lqr. The join for that alias is added further down only
      // when the request mentions it.
      if(criterias.network.isDefined)
        request += " and lqr.codereseau = " + criterias.network.get

      if (criterias.quantificationControl.isDefined && criterias.quantificationControl.get)
        request += " and cha.coderemarque not in ('2', '3', '5', '7', '10')"

      // A campaign limits operations to that campaign, and also limits parameters to those listed
      // for it in campagnes_parametres.
      if(criterias.campaign.isDefined) {
        request += " and qpo.codecampagne = " + criterias.campaign.get
        request += " and cha.codeparametre in (select cp.codeparametre from campagnes_parametres cp where cp.codecampagne = " + criterias.campaign.get + ")"
      }

      // The lqr join is added by looking for " lqr." in the built text, so the network filter and
      // its join stay linked. Any new fragment that uses lqr must keep that leading space for the
      // join to be added.
      if(request.contains(" lqr."))
        joins += " left join lien_qualito_reseaux lqr on cha.codequalitometre = lqr.codequalitometre"

      println(request)

      // Every joined source is a left join from chroniques_analyses, so an analysis whose lookups
      // are missing still appears, with null labels. The doubled quote in the first column puts a
      // single quote character in front of codebss. The final condition also drops analyses whose
      // parameter code is null or empty.
      SQL(s"""
                  select
                    '''' || q.codebss codebss,
                    gettownname(q.codecommune) commune,
                    q.nom,
                    to_char(p.datedebut, 'DD/MM/YYYY HH24:MI:SS') dateprlv,
                    coalesce(qp.nom, 'Eau') lieuprlv,
                    laboInt.nom labo,
                    to_char(cha.dateanalyse, 'DD/MM/YYYY HH24:MI:SS') date_analyse,
                    cha.codeparametre::integer,
                    param.nom,
                    cha.resultat,
                    cha.codeunite,
                    u.nom,
                    qpo.supportbiologique,
                    sup.nom,
                    cha.codefraction,
                    fra.nom,
                    cha.coderemarque,
                    getsandrelabel('ANALYSES.CODEREMARQUE', cha.coderemarque::integer) remarque,
                    null conformite,
                    cha.statutmesure,
                    cha.codequalification,
                    intProd.nom producteur,
                    intPrel.nom preleveur,
                    cha.codelieu,
                    null hydroecoregion,
                    null bassinversant,
                    q.x,
                    q.y,
                    q.typeprojection,
                    cha.limitedetection,
                    cha.limitequantification,
                    null limdetectiondefaut,
                    null limquantifdefaut,
                    SUBSTRING(q.codecommune, 1, 2) departement
            from chroniques_analyses cha
                     left join (select codequalitometre, codebss, codecommune, nom, x, y, typeprojection from qualitometres) q on q.codequalitometre = cha.codequalitometre
                     left join (select codequalitometre, supportbiologique, codeoperation, codeproducteur, codepreleveur, codepoint, protocolebiologique, codecampagne from qualitometres_points_operations) qpo on qpo.codequalitometre = cha.codequalitometre and qpo.codeoperation = cha.codeoperation
                     left join prelevements p on p.codequalitometre = cha.codequalitometre and p.numprelevement = cha.numprelevement and p.codequalitometre = qpo.codequalitometre
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) laboInt on laboInt.codeintervenant = cha.codelabo
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) intProd on intProd.codeintervenant = qpo.codeproducteur
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) intPrel on intPrel.codeintervenant = qpo.codepreleveur
                     left join (select code, nom from analyses_parametres) param on param.code = cha.codeparametre
                     left join (select code, nom from analyses_unites) u on u.code = cha.codeunite
                     left join (select code, nom from analyses_supports) sup on sup.code = qpo.supportbiologique::varchar
                     left join (select code, nom from analyses_fractions) fra on fra.code = cha.codefraction
                     left join (select codequalitometre, codepoint, nom, identifiant from qualitometres_points) qp on qp.codequalitometre = cha.codequalitometre and qp.codepoint = qpo.codepoint
                     $joins
            where ${request} and cha.codeparametre notnull and cha.codeparametre != ''
               """)
        .on(params: _*)
        .as(CsvQualityExportResult.parser.*).map(_.toExport)
    }
  }
}
