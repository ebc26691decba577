// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.user.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserHabilitationDao])
trait UserHabilitationDao {
  /** Whether the user holds that habilitation (a row of utilisateurs_habilitations). */
  def hasHabilitation(login: String, habilitation: String): Boolean
}

class AnormUserHabilitationDao @Inject()(database: Database) extends UserHabilitationDao {
  def hasHabilitation(login: String, habilitation: String): Boolean = database.withConnection { implicit c =>
    SQL"SELECT count(*) FROM utilisateurs_habilitations WHERE login = $login AND habilitation = $habilitation"
      .as(SqlParser.scalar[Long].single) > 0
  }
}
