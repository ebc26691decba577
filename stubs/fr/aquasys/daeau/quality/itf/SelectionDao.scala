// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.domain.{Selection, SelectionParameter}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSelectionDao])
trait SelectionDao {
  def getAll: Seq[Selection]

  /** The parameters of the selections whose parent is that selection, each with its selection. */
  def getSelectionParameters(parentCode: String): Seq[SelectionParameter]
}

class AnormSelectionDao @Inject()(database: Database) extends SelectionDao {
  def getAll: Seq[Selection] = database.withConnection { implicit c =>
    SQL"SELECT code, coalesce(nom, '') nom, codeparent FROM analyses_parametres_selections_titre ORDER BY code"
      .as(get[String]("code") ~ get[String]("nom") ~ get[Option[String]]("codeparent") map {
        case code ~ name ~ parent => Selection(code, name, parent)
      } *)
  }

  def getSelectionParameters(parentCode: String): Seq[SelectionParameter] = database.withConnection { implicit c =>
    SQL"""SELECT s.codeparametre, t.code FROM analyses_parametres_selections s JOIN analyses_parametres_selections_titre t ON t.code = s.code
          WHERE t.codeparent = $parentCode ORDER BY t.code, s.codeparametre"""
      .as(get[Option[String]]("codeparametre") ~ get[Option[String]]("code") map {
        case parameter ~ selection => SelectionParameter(parameter, selection)
      } *)
  }
}
