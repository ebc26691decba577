// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.landmark

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.links.StationLinks.{of, ofStation}
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.utils.{PiezometryUtils, StationTypeUtil}
import javax.inject.Inject
import play.api.db.Database

/**
 * The references of a piezometer's chart: the NGF altitude of its last landmark (its height above the altimetry system
 * in force then, plus that system's altitude) and the altitude of the ground (its last altimetry system).
 */
case class ChartLandmark(piezometerId: Int, lastlandmark: Option[Double], groundRefAlti: Option[Double])

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  /** One line per piezometer of the ids. */
  def getChartLandmarks(piezometerIds: Seq[Int]): Seq[ChartLandmark]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {
  def getChartLandmarks(piezometerIds: Seq[Int]): Seq[ChartLandmark] = database.withConnection { implicit c =>
    piezometerIds.map(id => {
      val systems = of("systemes_altimetriques", "codepiezometre", id, AltimetrySystem.parser).sortBy(_.startDate.map(_.getMillis).getOrElse(0L))
      val landmark = ofStation("stations_reperes", StationTypeUtil.StationTypeCode(StationTypeUtil.PIEZOMETRY), id, Landmark.parser)
        .sortBy(_.startDate.map(_.getMillis).getOrElse(0L)).lastOption
      val landmarkAltitude = for {
        l <- landmark
        height <- l.height
        altitude <- PiezometryUtils.getLandmarkSysAlti(l, systems).flatMap(_.altitude)
      } yield height + altitude
      ChartLandmark(id, landmarkAltitude, systems.lastOption.flatMap(_.altitude))
    })
  }
}
