// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.contact

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContactDao])
trait ContactDao {
  def get(id: Int): Option[Contact]

  def getAll: Seq[Contact]
}

class AnormContactDao @Inject()(database: Database) extends ContactDao {
  def get(id: Int): Option[Contact] = database.withConnection { implicit c =>
    SQL"SELECT * FROM contacts WHERE codecontact = $id".as(Contact.parser.singleOpt)
  }

  def getAll: Seq[Contact] = database.withConnection { implicit c =>
    SQL"SELECT * FROM contacts ORDER BY codecontact".as(Contact.parser.*)
  }
}
