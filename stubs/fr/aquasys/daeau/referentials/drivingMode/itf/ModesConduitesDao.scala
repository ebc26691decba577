// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.drivingMode.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.drivingMode.model.ModeConduite
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormModesConduitesDao])
trait ModesConduitesDao {
  def getAll: Seq[ModeConduite]
}

class AnormModesConduitesDao @Inject()(database: Database) extends ModesConduitesDao {
  def getAll: Seq[ModeConduite] = database.withConnection { implicit c =>
    SQL"SELECT * FROM modes_conduites".as(ModeConduite.parser.*)
  }
}
