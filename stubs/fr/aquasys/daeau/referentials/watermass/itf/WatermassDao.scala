// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.watermass.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A water mass: a row of masses_eaux. */
case class Watermass(code: String, europeanCode: Option[String], label: Option[String])

object Watermass {
  val parser: RowParser[Watermass] = get[String]("code_me") ~ get[Option[String]]("code_europeen") ~ get[Option[String]]("libelle") map {
    case code ~ europeanCode ~ label => Watermass(code, europeanCode, label)
  }
}

@ImplementedBy(classOf[AnormWatermassDao])
trait WatermassDao {
  def get(code: String): Option[Watermass]
}

class AnormWatermassDao @Inject()(database: Database) extends WatermassDao {
  def get(code: String): Option[Watermass] = database.withConnection { implicit c =>
    SQL"SELECT * FROM masses_eaux WHERE code_me = $code LIMIT 1".as(Watermass.parser.singleOpt)
  }
}
