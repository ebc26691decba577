// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.parameter.itf

import java.sql.Connection

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.domain.SelectionItem

@ImplementedBy(classOf[AnormSelectionDao])
trait SelectionDao {
  /** The parameters of the selection of that code, on the caller's connection. */
  def getParametersWC(code: String)(implicit c: Connection): Seq[SelectionItem]
}

class AnormSelectionDao extends SelectionDao {
  def getParametersWC(code: String)(implicit c: Connection): Seq[SelectionItem] =
    SQL"SELECT code, codeparametre FROM analyses_parametres_selections WHERE code = $code ORDER BY codeparametre"
      .as(get[String]("code") ~ get[Option[String]]("codeparametre") map { case selection ~ parameter => SelectionItem(selection, parameter) } *)
}
