// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.methode.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** An analysis method: a row of methodes. */
case class Method(code: String, name: Option[String], longLabel: Option[String])

object Method {
  val parser: RowParser[Method] = get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("libellelong") map {
    case code ~ name ~ longLabel => Method(code, name, longLabel)
  }
}

@ImplementedBy(classOf[AnormMethodDao])
trait MethodDao {
  def getAll: Seq[Method]
}

class AnormMethodDao @Inject()(database: Database) extends MethodDao {
  def getAll: Seq[Method] = database.withConnection { implicit c =>
    SQL"SELECT code, nom, libellelong FROM methodes ORDER BY code".as(Method.parser.*)
  }
}
