// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A state of a qualitometer (a row of qualitometres_etats, with its name in etats): its class (value, the Sandre list ETATS.VALEURS) from startDate. */
case class QualitometerState(qualitometer: Double, stateId: Double, stateName: Option[String], startDate: Option[DateTime],
                             value: Option[Double], comment: Option[String])

@ImplementedBy(classOf[AnormQualityStateDao])
trait QualityStateDao {
  def getQualitometerStates(qualitometerId: Double): Seq[QualitometerState]
}

class AnormQualityStateDao @Inject()(database: Database) extends QualityStateDao {
  def getQualitometerStates(qualitometerId: Double): Seq[QualitometerState] = database.withConnection { implicit c =>
    SQL"""SELECT s.codequalitometre, s.codeetat, e.nom, s.datedebut, s.valeur, s.commentaire
          FROM qualitometres_etats s LEFT JOIN etats e ON e.codeetat = s.codeetat
          WHERE s.codequalitometre = $qualitometerId ORDER BY s.datedebut, s.codeetat"""
      .as(get[Double]("codequalitometre") ~ get[Double]("codeetat") ~ get[Option[String]]("nom") ~ get[Option[DateTime]]("datedebut") ~
        get[Option[Double]]("valeur") ~ get[Option[String]]("commentaire") map {
        case qualitometer ~ state ~ name ~ date ~ value ~ comment => QualitometerState(qualitometer, state, name, date, value, comment)
      } *)
  }
}
