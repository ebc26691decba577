// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.input.SearchIndicesInput
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.utils.MeasureUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** An index computed for a qualitometer (a row of qualitometres_indices): its parameter, date, result, status and qualification. */
case class Indice(stationId: Double, stationCode: String, stationName: Option[String], parameter: Option[String],
                  startDate: Option[DateTime], result: Option[Double], status: Option[String], qualification: Option[String])

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  /** The indices of the qualitometers (and of the input's stations) that the input selects. */
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[Indice]
}

class AnormIndicesDao @Inject()(database: Database) extends IndicesDao {
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[Indice] = database.withConnection { implicit c =>
    val stations = (input.stations ++ qualitometers.map(_.id.toInt)).distinct
    val parameters: Seq[String] = input.parameters.getOrElse(Nil) ++ input.parameter.toSeq
    val anyParameter = parameters.isEmpty
    val producer: Int = input.producer.getOrElse(0)
    val status: String = input.status.getOrElse(0).toString
    val qualification: String = input.qualification.getOrElse(0).toString
    if (stations.isEmpty) Nil else
      SQL"""SELECT i.codequalitometre, q.codebss, q.nom, i.codeparametre, i.datedebut, i.resultat, i.statut, i.qualification
            FROM qualitometres_indices i JOIN qualitometres q ON q.codequalitometre = i.codequalitometre
            WHERE i.codequalitometre IN ($stations) AND ($anyParameter OR i.codeparametre IN (${parameters :+ ""}))
              AND (${input.producer.isEmpty} OR i.codeproducteur = $producer)
              AND (${input.status.isEmpty} OR i.statut = $status)
              AND (${input.qualification.isEmpty} OR i.qualification = $qualification)
              AND i.datedebut >= ${MeasureUtil.from(input.startDate)} AND i.datedebut <= ${MeasureUtil.to(input.endDate)}
            ORDER BY i.codequalitometre, i.datedebut""".as(get[Double]("codequalitometre") ~ get[String]("codebss") ~
        get[Option[String]]("nom") ~ get[Option[String]]("codeparametre") ~ get[Option[DateTime]]("datedebut") ~
        get[Option[Double]]("resultat") ~ get[Option[String]]("statut") ~ get[Option[String]]("qualification") map {
        case id ~ code ~ name ~ parameter ~ date ~ result ~ status ~ qualification =>
          Indice(id, code, name, parameter, date, result, status, qualification)
      } *)
  }
}
