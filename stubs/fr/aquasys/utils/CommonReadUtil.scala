// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
}
