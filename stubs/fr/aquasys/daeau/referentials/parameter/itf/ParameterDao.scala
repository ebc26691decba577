// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A parameter of the analyses (a row of analyses_parametres); a parameter without a name has the name "". */
case class Parameter(code: String, name: String)

/** A parameter with its short label. */
case class ParameterLight(code: String, name: String, shortLabel: Option[String])

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def getAll: Seq[Parameter]

  def getAllLight(): Seq[ParameterLight]
}

class AnormParameterDao @Inject()(database: Database) extends ParameterDao {
  def getAll: Seq[Parameter] = getAllLight().map(p => Parameter(p.code, p.name))

  def getAllLight(): Seq[ParameterLight] = database.withConnection { implicit c =>
    SQL"SELECT code, coalesce(nom, '') nom, libellecourt FROM analyses_parametres ORDER BY code"
      .as(get[String]("code") ~ get[String]("nom") ~ get[Option[String]]("libellecourt") map {
        case code ~ name ~ shortLabel => ParameterLight(code, name, shortLabel)
      } *)
  }
}
