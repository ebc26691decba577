// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  /** The value of the module's setting (parametres), or None. */
  def getString(parameter: String, module: String): Option[String]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  def getString(parameter: String, module: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT valeur FROM parametres WHERE identifiant = $parameter AND module = $module LIMIT 1".as(scalar[Option[String]].singleOpt).flatten
  }
}
