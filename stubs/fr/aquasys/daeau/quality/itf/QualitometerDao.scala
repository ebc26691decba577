// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.Qualitometer
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  /** The qualitometer of that code (codebss), on the caller's connection; the first one by id when several share it. */
  def getWC(code: String)(implicit c: Connection): Option[Qualitometer]

  /** The qualitometers of those ids, by id. */
  def getAll(ids: Seq[Int]): Seq[Qualitometer]
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {
  def getWC(code: String)(implicit c: Connection): Option[Qualitometer] =
    SQL"""SELECT * FROM qualitometres WHERE codebss = $code
          ORDER BY codequalitometre LIMIT 1""".as(Qualitometer.parser.singleOpt)

  def getAll(ids: Seq[Int]): Seq[Qualitometer] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres WHERE codequalitometre IN ($ids) ORDER BY codequalitometre".as(Qualitometer.parser.*)
  }
}
