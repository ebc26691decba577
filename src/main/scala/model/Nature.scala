/*
 * Maps database rows to Nature and writes Nature to JSON, while the reader extracts only an
 * integer code.
 */
package model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{JsPath, Json, Reads, Writes}

case class Nature(libelle: String, mnemo: Option[String], code: Int = 0)

object Nature{
  val parser: RowParser[Nature] = {
    get[String]("libelle") ~
      get[Option[String]]("mnemonique")  ~
      get[Int]("code") map { case libelle~mnemo  ~code =>
      new Nature(libelle, mnemo, code)
    }
  }

  implicit val natureWrites: Writes[Nature] = Json.writes[Nature]
  /**
   * Yields the code Int, not a Nature, and is not implicit, so callers must pass it explicitly.
   */
  val natureReads: Reads[Int] = (JsPath \ "code").read[Int]

}
