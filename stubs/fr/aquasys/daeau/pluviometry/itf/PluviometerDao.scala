// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.{Pluviometer, PluviometerLight}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def get(id: Int): Option[Pluviometer]

  /** The pluviometers of those ids, light, by id. */
  def getAll(ids: Seq[Int]): Seq[PluviometerLight]
}

class AnormPluviometerDao @Inject()(database: Database) extends PluviometerDao {
  def get(id: Int): Option[Pluviometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM pluviometres WHERE codepluviometre = $id".as(Pluviometer.parser.singleOpt)
  }

  def getAll(ids: Seq[Int]): Seq[PluviometerLight] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"""SELECT codepluviometre, code, nom, x, y, typeprojection, codecommune FROM pluviometres
          WHERE codepluviometre IN ($ids) ORDER BY codepluviometre"""
      .as(PluviometerLight.parser.*)
  }
}
