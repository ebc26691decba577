// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A zone, crop or driving mode (dataId) chosen for a territory. */
case class TerritoireData(tid: Int, dataId: Option[Int])

object TerritoireData {
  val parser: RowParser[TerritoireData] = get[Int]("tid") ~ get[Option[Int]]("dataid") map {
    case tid ~ dataId => TerritoireData(tid, dataId)
  }
}
