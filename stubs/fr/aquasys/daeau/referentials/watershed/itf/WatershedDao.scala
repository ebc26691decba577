// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watershed.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A watershed: a row of bassins_versants. */
case class Watershed(id: Double, code: Option[String], name: Option[String])

object Watershed {
  val parser: RowParser[Watershed] = get[Double]("codebv") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") map {
    case id ~ code ~ name => Watershed(id, code, name)
  }
}

@ImplementedBy(classOf[AnormWatershedDao])
trait WatershedDao {
  def get(id: Double): Option[Watershed]
}

class AnormWatershedDao @Inject()(database: Database) extends WatershedDao {
  def get(id: Double): Option[Watershed] = database.withConnection { implicit c =>
    SQL"SELECT codebv, code, nom FROM bassins_versants WHERE codebv = $id".as(Watershed.parser.singleOpt)
  }
}
