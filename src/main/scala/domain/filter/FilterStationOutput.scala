/*
 * Copies a UserList's name, code and module into a record that is written out as a JSON object.
 */
package domain.filter

import model.filter.UserList
import play.api.libs.json.{Json, OWrites}

case class FilterStationOutput(
    name: String,
    code: String,
    module: String
)

object FilterStationOutput {

  /**
   * The macro-derived writer uses the case class field names as the JSON keys.
   */
  implicit val writes: OWrites[FilterStationOutput] =
    Json.writes[FilterStationOutput]

  def toFilterStationOutput(userList: UserList): FilterStationOutput =
    FilterStationOutput(
      name = userList.name,
      code = userList.code,
      module = userList.module
    )

}
