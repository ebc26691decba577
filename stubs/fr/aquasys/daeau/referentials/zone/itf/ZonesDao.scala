// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.zone.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.zone.model.Zone
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormZonesDao])
trait ZonesDao {
  def getAll: Seq[Zone]
}

class AnormZonesDao @Inject()(database: Database) extends ZonesDao {
  def getAll: Seq[Zone] = database.withConnection { implicit c =>
    SQL"SELECT * FROM zones".as(Zone.parser.*)
  }
}
