// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** An event of a piezometer (a row of piezometres_evenements): its day, its hour, its type and comment. */
case class PiezometryEvent(date: Option[DateTime], eventHour: Option[DateTime], eventType: Option[String], comment: Option[String])

@ImplementedBy(classOf[AnormPiezometryEventDao])
trait PiezometryEventDao {
  /** The events of the piezometer, by date. */
  def getEvents(piezometerId: Int): Seq[PiezometryEvent]
}

class AnormPiezometryEventDao @Inject()(database: Database) extends PiezometryEventDao {
  def getEvents(piezometerId: Int): Seq[PiezometryEvent] = database.withConnection { implicit c =>
    SQL"""SELECT dateevenement, heureevenement, typeevenement, commentaire FROM piezometres_evenements WHERE codepiezometre = $piezometerId
          ORDER BY dateevenement, heureevenement""".as(get[Option[DateTime]]("dateevenement") ~ get[Option[DateTime]]("heureevenement") ~
      get[Option[String]]("typeevenement") ~ get[Option[String]]("commentaire") map {
      case date ~ hour ~ eventType ~ comment => PiezometryEvent(date, hour, eventType, comment)
    } *)
  }
}
