// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.input.SearchStateInput
import fr.aquasys.daeau.quality.model.QualityState
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityStateDao])
trait QualityStateDao {
  /** The states of that qualitometer, by date. */
  def getQualitometerStates(id: Double): Seq[QualityState]

  /** The states of the qualitometers of those codes (codebss) whose start date is within the bounds that are set, by station and date. */
  def searchStates(input: SearchStateInput): Seq[QualityState]
}

class AnormQualityStateDao @Inject()(database: Database) extends QualityStateDao {
  private val select = """SELECT s.codequalitometre, s.codeetat, e.nom, s.datedebut, s.valeur, s.commentaire
                          FROM qualitometres_etats s LEFT JOIN etats e ON e.codeetat = s.codeetat"""

  def getQualitometerStates(id: Double): Seq[QualityState] = database.withConnection { implicit c =>
    SQL(s"$select WHERE s.codequalitometre = {id} ORDER BY s.datedebut, s.codeetat").on("id" -> id).as(QualityState.parser.*)
  }

  def searchStates(input: SearchStateInput): Seq[QualityState] = if (input.stations.isEmpty) Nil else database.withConnection { implicit c =>
    SQL(s"""$select JOIN qualitometres q ON q.codequalitometre = s.codequalitometre
            WHERE q.codebss IN ({stations})
            AND ({startDate}::timestamp IS NULL OR s.datedebut >= {startDate}::timestamp)
            AND ({endDate}::timestamp IS NULL OR s.datedebut <= {endDate}::timestamp)
            ORDER BY s.codequalitometre, s.datedebut, s.codeetat""")
      .on("stations" -> input.stations, "startDate" -> input.startDate.map(_.toDate), "endDate" -> input.endDate.map(_.toDate))
      .as(QualityState.parser.*)
  }
}
