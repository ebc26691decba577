// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** An event of a qualitometer (a row of qualitometres_evenements): its day, its hour, its type and comment ("" when none). */
case class QualitometerEvent(date: Option[DateTime], eventHour: Option[DateTime], eventType: String, comment: String)

@ImplementedBy(classOf[AnormQualitometerEventDao])
trait QualitometerEventDao {
  /** The events of the qualitometer, by date. */
  def find(qualitometerId: Int): Seq[QualitometerEvent]
}

class AnormQualitometerEventDao @Inject()(database: Database) extends QualitometerEventDao {
  def find(qualitometerId: Int): Seq[QualitometerEvent] = database.withConnection { implicit c =>
    SQL"""SELECT dateevenement, heureevenement, coalesce(typeevenement, '') typeevenement, coalesce(commentaire, '') commentaire
          FROM qualitometres_evenements WHERE codequalitometre = $qualitometerId ORDER BY dateevenement, heureevenement"""
      .as(get[Option[DateTime]]("dateevenement") ~ get[Option[DateTime]]("heureevenement") ~ get[String]("typeevenement") ~
        get[String]("commentaire") map {
        case date ~ hour ~ eventType ~ comment => QualitometerEvent(date, hour, eventType, comment)
      } *)
  }
}
