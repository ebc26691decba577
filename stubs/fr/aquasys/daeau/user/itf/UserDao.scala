// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.user.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.user.model.User
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  def get(login: String): Option[User]

  def isAdmin(login: String): Boolean
}

class AnormUserDao @Inject()(database: Database) extends UserDao {
  def get(login: String): Option[User] = database.withConnection { implicit c =>
    SQL"SELECT login, admin, labo FROM utilisateurs WHERE login = $login".as(User.parser.singleOpt)
  }

  def isAdmin(login: String): Boolean = get(login).exists(_.isAdmin.contains("1"))
}
