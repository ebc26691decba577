// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.contributor

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A contributor (intervenants) of a station, with the reference that it gives the station. */
case class StationContributor(id: Int, name: Option[String], siret: Option[String], internalReference: Option[String])

object StationContributor {
  val parser: RowParser[StationContributor] = get[Int]("codeintervenant") ~ get[Option[String]]("nom") ~ get[Option[String]]("siret") ~
    get[Option[String]]("referenceinterne") map {
    case id ~ name ~ siret ~ reference => StationContributor(id, name, siret, reference)
  }
}

@ImplementedBy(classOf[AnormStationContributorDao])
trait StationContributorDao {
  /**
   * The qualitometer's current contributor (no end date, or one to come) whose role's label (the Sandre list
   * LIEN_PIEZO_INTERVENANTS.TYPEINTERVENANT) starts with contactType, accents and case aside; the latest one.
   */
  def getQualitoContributorByStationIdAndContactType(id: Double, contactType: String): Option[StationContributor]

  /** The producers of the operations of the qualitometer of that id, or of that code (codebss). */
  def getQualitoContributorProducersByStationIdAndBSS(id: Double, code: String): Seq[StationContributor]
}

class AnormStationContributorDao @Inject()(database: Database) extends StationContributorDao {
  private val accents = "'ÀÂÄÉÈÊËÎÏÔÖÙÛÜÇàâäéèêëîïôöùûüç', 'AAAEEEEIIOOUUUCaaaeeeeiioouuuc'"

  def getQualitoContributorByStationIdAndContactType(id: Double, contactType: String): Option[StationContributor] =
    database.withConnection { implicit c =>
      SQL(s"""SELECT i.codeintervenant, i.nom, i.siret, l.referenceinterne
              FROM lien_qualito_intervenants l
                JOIN intervenants i ON i.codeintervenant = l.codeintervenant
                JOIN codes_sandre cs ON cs.champ = 'LIEN_PIEZO_INTERVENANTS.TYPEINTERVENANT' AND cs.code = l.typeintervenant
              WHERE l.codequalitometre = {id} AND (l.datefin IS NULL OR l.datefin > now())
                AND upper(translate(cs.libelle, $accents)) LIKE upper(translate({contactType}, $accents)) || '%'
              ORDER BY l.datedebut DESC NULLS LAST LIMIT 1""").on("id" -> id, "contactType" -> contactType)
        .as(StationContributor.parser.singleOpt)
    }

  def getQualitoContributorProducersByStationIdAndBSS(id: Double, code: String): Seq[StationContributor] =
    database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT i.codeintervenant, i.nom, i.siret, NULL referenceinterne
            FROM qualitometres_points_operations qpo
              JOIN qualitometres q ON q.codequalitometre = qpo.codequalitometre
              JOIN intervenants i ON i.codeintervenant = qpo.codeproducteur
            WHERE q.codequalitometre = $id OR q.codebss = $code
            ORDER BY i.codeintervenant""".as(StationContributor.parser.*)
    }
}
