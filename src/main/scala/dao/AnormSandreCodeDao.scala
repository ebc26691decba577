/*
 * Reads and writes rows of the codes_sandre table through a Play Database, mapping each row with
 * SandreCode.parser. The lookups by label and by code insert and return a new row when they do not
 * find exactly one match, so a miss writes data. insert either stores the given code or, when the
 * code is 0, computes the field's next code. It needs a caller-supplied connection, which the
 * lookups pass from their own withConnection block.
 */
package dao

import javax.inject.Inject

import scala.util.Try

import anorm.SQL
import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import anorm.sqlToSimple
import dao.itf.SandreCodeDao
import model.SandreCode
import play.api.db.Database
import util.AbstractDao

class AnormSandreCodeDao @Inject() (
  implicit database: Database) extends SandreCodeDao {

  override def getAll(): Seq[SandreCode] =
    database.withConnection { implicit c =>
      SQL"select * from codes_sandre".as(SandreCode.parser.*)
    }

  def findByLibelle(field: String, name: String): Option[SandreCode] = {
    database.withConnection { implicit c =>
      // Any failure of single, whether no row, several rows or an SQL error, becomes None and
      // leads to an insert.
      Try(
        SQL("select * from codes_sandre where champ = {field} and libelle = {name}")
          .on('field -> field, 'name -> name)
          .as(SandreCode.parser.single)).toOption match {
            case Some(code) => Some(code)
            // Code 0 makes insert pick the next code of the field, so a new label under a field
            // whose highest code is 7 is stored as 8.
            case None => insert(SandreCode(field, 0, name, None, None, None, None))
          }
    }
  }

  def findByCode(field: String, code: Int): Option[SandreCode] =
    database.withConnection { implicit c =>
      Try(
        SQL("select * from codes_sandre where champ = {field} and code = {code}")
          .on('field -> field, 'code -> code)
          .as(SandreCode.parser.single)).toOption match {
            case Some(code) => Some(code)
            // The placeholder label is the code in angle brackets, so code 12 is stored with label
            // "<12>".
            case None => insert(SandreCode(field, code, s"<$code>", None, None, None, None))
          }
    }

  def findByField(field: String): Seq[SandreCode] =
    database.withConnection { implicit c =>
      SQL("select * from codes_sandre where champ={field}")
        .on('field -> field)
        .as(SandreCode.parser.*)
    }

  override def insert(sandre: SandreCode)(
    implicit
    connection: java.sql.Connection): Option[SandreCode] = {
    val creation = sandre.creation.map(_.toDate)
    val updateDate = sandre.updateDate.map(_.toDate)
    sandre.code match {
      // code 0: the next code after the highest one of the field is used
      case 0 => {
        // coalesce turns the null max of an empty field into 0, so singleOpt yields a value to
        // increment.
        val pk = SQL("select coalesce(max(code), 0) from codes_sandre where champ={field}")
          .on('field -> sandre.field)
          .as(scalar[Int].singleOpt)
        // A field without codes counts as max 0, so its first code is 1; max 41 gives code 42.
        pk.map(_ + 1).map { id =>
          SQL(AbstractDao.insert(
            "codes_sandre",
            Seq("champ", "code", "libelle", "commentaire", "datecreation", "datemodification")))
            .on(
              'champ -> sandre.field,
              'code -> id,
              'libelle -> sandre.name,
              'commentaire -> sandre.comment,
              'datecreation -> creation,
              'datemodification -> updateDate)
            .execute()
          // The returned copy carries the computed code, and the result of execute is ignored.
          sandre.copy(code = id)
        }
      }
      case _ => {
        SQL(AbstractDao.insert(
          "codes_sandre",
          Seq("champ", "code", "libelle", "commentaire", "datecreation", "datemodification")))
          .on(
            'champ -> sandre.field,
            'code -> sandre.code,
            'libelle -> sandre.name,
            'commentaire -> sandre.comment,
            'datecreation -> creation,
            'datemodification -> updateDate)
          .execute()
        // Non-zero codes are inserted as given, and the input is returned unchanged.
        Some(sandre)
      }
    }
  }

}
