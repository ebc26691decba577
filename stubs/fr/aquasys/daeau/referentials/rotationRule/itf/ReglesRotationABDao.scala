// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.rotationRule.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.rotationRule.model.RegleRotation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormReglesRotationABDao])
trait ReglesRotationABDao {
  def getAll: Seq[RegleRotation]
}

class AnormReglesRotationABDao @Inject()(database: Database) extends ReglesRotationABDao {
  def getAll: Seq[RegleRotation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM regles_rotation_ab".as(RegleRotation.parser.*)
  }
}
