// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.utils

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode

object ReferentialUtil {
  /** The label of the Sandre code of that field, or "" when there is none. */
  def getSandreLabel(field: String, code: Long, codes: Seq[SandreCode]): String =
    codes.find(c => c.field == field && c.code == code).map(_.name).getOrElse("")
}
