// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.watermass

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormStationWatermassDao])
trait StationWatermassDao {
  /** The water mass links of the stations of that type: lien_qualito_masse_eau or lien_piezo_masse_eau; none for another type. */
  def getAll(stationType: StationTypeUtil.Value): Seq[StationWatermass]
}

class AnormStationWatermassDao @Inject()(database: Database) extends StationWatermassDao {
  def getAll(stationType: StationTypeUtil.Value): Seq[StationWatermass] = database.withConnection { implicit c =>
    stationType match {
      case StationTypeUtil.QUALITY =>
        SQL"SELECT codequalitometre idstation, code_me FROM lien_qualito_masse_eau WHERE code_me IS NOT NULL ORDER BY codequalitometre, code_me"
          .as(StationWatermass.parser.*)
      case StationTypeUtil.PIEZOMETRY =>
        SQL"SELECT codepiezometre idstation, code_me FROM lien_piezo_masse_eau WHERE code_me IS NOT NULL ORDER BY codepiezometre, code_me"
          .as(StationWatermass.parser.*)
      case _ => Nil
    }
  }
}
