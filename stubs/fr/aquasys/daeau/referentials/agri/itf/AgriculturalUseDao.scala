// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.agri.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.agri.model.AgriculturalUse
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormAgriculturalUseDao])
trait AgriculturalUseDao {
  def getAll: Seq[AgriculturalUse]
}

class AnormAgriculturalUseDao @Inject()(database: Database) extends AgriculturalUseDao {
  def getAll: Seq[AgriculturalUse] = database.withConnection { implicit c =>
    SQL"SELECT * FROM agri_usages ORDER BY idusage".as(AgriculturalUse.parser.*)
  }
}
