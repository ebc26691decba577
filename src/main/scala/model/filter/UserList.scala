/*
 * A saved filter list, read from a database row and written to JSON under the case class field
 * names.
 */
package model.filter

import anorm.{RowParser, ~}
import anorm.SqlParser._
import play.api.libs.json.{Json, Writes}

case class UserList(
  module: String,
  code: String,
  name: String,
  sort: String,
  selected: String,
  login: Option[String],
  request: Option[String]
)

object UserList {
  implicit val parser: RowParser[UserList] = {
    // Column names differ from the field names, and only loginmaj and requete may be null.
    get[String]("module") ~
    get[String]("codeliste") ~
    get[String]("libelleliste") ~
    get[String]("tri") ~
    get[String]("selectionfiltre") ~
    get[Option[String]]("loginmaj") ~
    get[Option[String]]("requete") map {
      case module ~ code ~ name ~ sort ~ selected ~ login ~ request =>
        UserList(module, code, name, sort, selected, login, request)
    }
  }

  implicit val writes: Writes[UserList] = Json.writes[UserList]
}
