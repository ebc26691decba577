// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def get(id: Int): Option[Pluviometer]
}

class AnormPluviometerDao @Inject()(database: Database) extends PluviometerDao {
  def get(id: Int): Option[Pluviometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM pluviometres WHERE codepluviometre = $id".as(Pluviometer.parser.singleOpt)
  }
}
