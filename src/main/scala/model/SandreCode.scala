/*
 * Turns a database row into a SandreCode, reads a field and code pair from JSON, and writes a
 * SandreCode back to JSON.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax.{unlift, _}
import play.api.libs.json.{Json, Reads, Writes, _}

case class SandreCode(
                       field: String,
                       code: Int,
                       name: String,
                       comment: Option[String] = None,
                       creation: Option[DateTime] = None,
                       updateDate: Option[DateTime] = None,
                       wording: Option[String]
                     )

object SandreCode {

  /**
   * The column reads are chained in order, and a row fails to parse if champ, code or libelle is
   * absent or holds a value of the wrong type.
   */
  val parser: RowParser[SandreCode] = {
      get[String]("champ") ~
      get[Int]("code") ~
      get[String]("libelle") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datecreation") ~
      get[Option[DateTime]]("datemodification") ~
      get[Option[String]]("libelle") map {
      case field ~ code ~ name ~ comment ~ creation ~ updateDate ~ wording =>
        SandreCode(field, code, name, comment, creation, updateDate, wording)
    }
  }

  /**
   * Because this is implicit, it is used wherever a Reads[(String, Int)] is needed, and both keys
   * must be present.
   */
  implicit val fieldAndCodeReads: Reads[(String, Int)] = (
    (JsPath \ "field").read[String] and
      (JsPath \ "code").read[Int]
    ).tupled

  implicit val natureWrites: Writes[SandreCode] = Json.writes[SandreCode]
}
