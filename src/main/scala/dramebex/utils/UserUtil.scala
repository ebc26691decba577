/*
 * Answers user lookup and permission questions by delegating to the user and territory DAOs.
 */
package dramebex.utils

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.territory.itf.TerritoiresUtilisateursDao
import fr.aquasys.daeau.user.itf.UserDao
import fr.aquasys.daeau.user.model.User
import fr.aquasys.rabbitmq.api.Producer

@Singleton
class UserUtil @Inject()(
  implicit territoiresUtilisateursDao: TerritoiresUtilisateursDao,
  userDao: UserDao) extends Producer {

  def getUser(login: String): Option[User] = {
    userDao.get(login)
  }

  def checkHabilitationsTerritoire(user: User, territoireId: Int): Boolean = {
    // An isAdmin value containing "1" grants access to any territory; otherwise the login must
    // appear among the users attached to that territory.
    if(user.isAdmin.contains("1")){ return true }

    val users = territoiresUtilisateursDao.get(territoireId)
    if(users.find(_.login.contains(user.login)).isDefined){ return true }
    false
  }

  def checkAdminOrAnim(user: User) : Boolean = {
    // True when either the admin flag or the labo flag contains "1".
    if(!user.isAdmin.contains("1") && !user.labo.contains("1")){ return false }
    true
  }
}
