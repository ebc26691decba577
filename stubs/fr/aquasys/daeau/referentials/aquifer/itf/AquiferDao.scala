// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.aquifer.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** An aquifer: a row of aquiferes. */
case class Aquifer(code: Int, name: Option[String], comment: Option[String], margatCode: Option[String])

object Aquifer {
  val parser: RowParser[Aquifer] = get[Int]("codeaquifere") ~ get[Option[String]]("libelle") ~ get[Option[String]]("commentaire") ~
    get[Option[String]]("codemargat") map {
    case code ~ name ~ comment ~ margat => Aquifer(code, name, comment, margat)
  }
}

@ImplementedBy(classOf[AnormAquiferDao])
trait AquiferDao {
  def getAquifer(code: String): Option[Aquifer]
}

class AnormAquiferDao @Inject()(database: Database) extends AquiferDao {
  def getAquifer(code: String): Option[Aquifer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM aquiferes WHERE codeaquifere::varchar = $code".as(Aquifer.parser.singleOpt)
  }
}
