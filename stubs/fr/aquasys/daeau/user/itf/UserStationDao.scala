// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.user.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** The codes of the stations of that type that the user is given (rows of utilisateurs_stations, type by its name). */
  def getCodes(login: String, stationType: StationTypeUtil.Value): Seq[String]
}

class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  def getCodes(login: String, stationType: StationTypeUtil.Value): Seq[String] = database.withConnection { implicit c =>
    SQL"SELECT codestation FROM utilisateurs_stations WHERE login = $login AND typestation = ${stationType.toString} ORDER BY codestation"
      .as(SqlParser.scalar[String].*)
  }
}
