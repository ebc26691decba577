// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.catchment.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.model.{Catchment, CatchmentParam}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCatchmentDao])
trait CatchmentDao {
  /** The user's catchment settings, else the common ones (login NULL), else settings with no threshold and no parameter. */
  def getCatchmentParam(login: String): CatchmentParam

  /** The catchment of that id, on the caller's connection. */
  def getWC(id: Int)(implicit c: Connection): Option[Catchment]
}

class AnormCatchmentDao @Inject()(database: Database) extends CatchmentDao {
  def getCatchmentParam(login: String): CatchmentParam = database.withConnection { implicit c =>
    SQL"""SELECT * FROM aep_captages_parametrage WHERE login = $login OR login IS NULL ORDER BY login NULLS LAST LIMIT 1"""
      .as(CatchmentParam.parser.singleOpt)
      .getOrElse(CatchmentParam(None, None, None, None, None, None, None, Seq(), Seq(), Seq()))
  }

  def getWC(id: Int)(implicit c: Connection): Option[Catchment] =
    SQL"SELECT idcaptage, code, nom, departement FROM aep_captages WHERE idcaptage = $id".as(Catchment.parser.singleOpt)
}
