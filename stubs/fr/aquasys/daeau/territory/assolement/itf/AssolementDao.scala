// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.assolement.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.territory.assolement.model.Assolement
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormAssolementDao])
trait AssolementDao {
  def getByTerritoryId(tid: Int): Seq[Assolement]
}

class AnormAssolementDao @Inject()(database: Database) extends AssolementDao {
  def getByTerritoryId(tid: Int): Seq[Assolement] = database.withConnection { implicit c =>
    SQL"SELECT * FROM territoires_assolements WHERE tid = $tid".as(Assolement.parser.*)
  }
}
