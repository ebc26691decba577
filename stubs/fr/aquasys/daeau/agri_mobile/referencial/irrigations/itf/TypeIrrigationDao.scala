// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.referencial.irrigations.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTypeIrrigationDao])
trait TypeIrrigationDao {
  def getAll: Seq[TypeIrrigation]
}

class AnormTypeIrrigationDao @Inject()(database: Database) extends TypeIrrigationDao {
  def getAll: Seq[TypeIrrigation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM agri_usages_modes_irrigation ORDER BY id".as(TypeIrrigation.parser.*)
  }
}
