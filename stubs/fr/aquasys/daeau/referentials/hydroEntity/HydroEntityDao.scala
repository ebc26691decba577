// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.hydroEntity

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A hydrogeological entity: a row of entites_hydrogeologiques. */
case class HydroEntity(code: String, sandreCode: Option[String], name: Option[String])

object HydroEntity {
  val parser: RowParser[HydroEntity] = get[String]("codeentitehydro") ~ get[Option[String]]("code_sandre") ~ get[Option[String]]("nom") map {
    case code ~ sandre ~ name => HydroEntity(code, sandre, name)
  }
}

@ImplementedBy(classOf[AnormHydroEntityDao])
trait HydroEntityDao {
  def get(code: String): Option[HydroEntity]
}

class AnormHydroEntityDao @Inject()(database: Database) extends HydroEntityDao {
  def get(code: String): Option[HydroEntity] = database.withConnection { implicit c =>
    SQL"SELECT * FROM entites_hydrogeologiques WHERE codeentitehydro = $code LIMIT 1".as(HydroEntity.parser.singleOpt)
  }
}
