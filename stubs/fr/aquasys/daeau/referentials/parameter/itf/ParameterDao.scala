// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.domain.ParameterLight
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  /** Every parameter, by code. */
  def getAllLight(): Seq[ParameterLight]

  /** The parameter of that code, if there is one. */
  def get(code: String): Option[ParameterLight]

  /** Every parameter, by code. */
  def getAll: Seq[ParameterLight]
}

class AnormParameterDao @Inject()(database: Database) extends ParameterDao {
  def getAllLight(): Seq[ParameterLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom, libellecourt FROM analyses_parametres WHERE code IS NOT NULL ORDER BY code".as(ParameterLight.parser.*)
  }

  def get(code: String): Option[ParameterLight] = database.withConnection { implicit c =>
    SQL"SELECT code, nom, libellecourt FROM analyses_parametres WHERE code = $code LIMIT 1".as(ParameterLight.parser.singleOpt)
  }

  def getAll: Seq[ParameterLight] = getAllLight()
}
