// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.input.SearchIndicesInput
import fr.aquasys.daeau.quality.model.{Qualitometer, QualityIndice}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  /** The indices of those qualitometers that the criteria select (see SearchIndicesInput), by station and date. */
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[QualityIndice]
}

class AnormIndicesDao @Inject()(database: Database) extends IndicesDao {
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[QualityIndice] =
    if (qualitometers.isEmpty) Nil else database.withConnection { implicit c =>
      val criteria: Seq[(String, Seq[NamedParameter])] = Seq(
        Some("codequalitometre IN ({ids})" -> Seq[NamedParameter]("ids" -> qualitometers.map(_.id))),
        Some(input.stations).filter(_.nonEmpty).map(s => "codequalitometre IN ({stations})" -> Seq[NamedParameter]("stations" -> s)),
        input.parameter.map(p => "codeparametre = {parameter}" -> Seq[NamedParameter]("parameter" -> p)),
        input.parameters.map(ps => if (ps.isEmpty) "FALSE" -> Nil else "codeparametre IN ({parameters})" -> Seq[NamedParameter]("parameters" -> ps)),
        input.support.map(s => "codesupport = {support}" -> Seq[NamedParameter]("support" -> s)),
        input.fraction.map(f => "codefraction = {fraction}" -> Seq[NamedParameter]("fraction" -> f)),
        input.laboratory.map(l => "codelabo = {laboratory}" -> Seq[NamedParameter]("laboratory" -> l)),
        input.unit.map(u => "codeunite = {unit}" -> Seq[NamedParameter]("unit" -> u)),
        input.method.map(m => "codemethode = {method}" -> Seq[NamedParameter]("method" -> m)),
        input.producer.map(p => "codeproducteur = {producer}" -> Seq[NamedParameter]("producer" -> p)),
        input.status.map(s => "statut = {status}" -> Seq[NamedParameter]("status" -> s.toString)),
        input.qualification.map(q => "qualification = {qualification}" -> Seq[NamedParameter]("qualification" -> q.toString)),
        input.startDate.map(d => "datedebut >= {startDate}" -> Seq[NamedParameter]("startDate" -> d.toDate)),
        input.endDate.map(d => "datedebut <= {endDate}" -> Seq[NamedParameter]("endDate" -> d.toDate))
      ).flatten
      val stations = qualitometers.map(q => q.id -> q).toMap
      SQL(s"""SELECT codequalitometre, datedebut, resultat, statut, qualification, codeparametre FROM qualitometres_indices
              WHERE ${criteria.map(_._1).mkString(" AND ")} ORDER BY codequalitometre, datedebut, codeparametre""")
        .on(criteria.flatMap(_._2): _*)
        .as((get[Double]("codequalitometre") ~ get[Option[DateTime]]("datedebut") ~ get[Option[Double]]("resultat") ~
          get[Option[String]]("statut") ~ get[Option[String]]("qualification") ~ get[Option[String]]("codeparametre")).*)
        .map { case id ~ startDate ~ result ~ status ~ qualification ~ parameter =>
          QualityIndice(id, stations(id).code, stations(id).name, startDate, result, status, qualification, parameter)
        }
    }
}
