// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.stationlink

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A station linked to another one: its code (stationLinkedId) and its type (StationTypeUtil.StationTypeCode). */
case class StationLink(stationLinkedId: String, stationLinkedType: Int)

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  /** The stations linked to the station of that code and type (lien_stations), whichever side of the link it is on. */
  def get(code: String, stationType: Int): Seq[StationLink]
}

class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {
  def get(code: String, stationType: Int): Seq[StationLink] = database.withConnection { implicit c =>
    SQL"""SELECT idstationliee linked, typestationliee linkedtype FROM lien_stations WHERE idstation = $code AND typestation = $stationType
          UNION
          SELECT idstation linked, typestation linkedtype FROM lien_stations WHERE idstationliee = $code AND typestationliee = $stationType
          ORDER BY linkedtype, linked""".as(SqlParser.get[String]("linked") ~ SqlParser.get[Int]("linkedtype") map {
      case linked ~ linkedType => StationLink(linked, linkedType)
    } *)
  }
}
