// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.indicator.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.indicator.model.Indicateurs
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormIndicateursDao])
trait IndicateursDao {
  def getAll: Seq[Indicateurs]
}

class AnormIndicateursDao @Inject()(database: Database) extends IndicateursDao {
  def getAll: Seq[Indicateurs] = database.withConnection { implicit c =>
    SQL"SELECT * FROM indicateurs".as(Indicateurs.parser.*)
  }
}
