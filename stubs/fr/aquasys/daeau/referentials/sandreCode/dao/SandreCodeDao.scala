// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.sandreCode.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  /** The code of the field, or None when the field has no such code. */
  def findByCode(field: String, code: Int): Option[SandreCode]

  /** Every code of the field, by code. */
  def getSandreList(field: String): Seq[SandreCode]

  /** Every code, by field and code. */
  def getAll(): Seq[SandreCode]
}

class AnormSandreCodeDao @Inject()(database: Database) extends SandreCodeDao {
  def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
    SQL"SELECT * FROM codes_sandre WHERE champ = $field AND code = $code".as(SandreCode.parser.singleOpt)
  }

  def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"SELECT * FROM codes_sandre WHERE champ = $field ORDER BY code".as(SandreCode.parser.*)
  }

  def getAll(): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"SELECT * FROM codes_sandre ORDER BY champ, code".as(SandreCode.parser.*)
  }
}
