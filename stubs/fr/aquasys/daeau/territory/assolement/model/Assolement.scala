// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.territory.assolement.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The current surface (ha) of a crop grown with a driving mode in a zone of a territory. */
case class Assolement(tid: Int, zid: Option[Int], cid: Option[Int], mcid: Option[Int], surface: Option[Double])

object Assolement {
  val parser: RowParser[Assolement] = get[Int]("tid") ~ get[Option[Int]]("zid") ~ get[Option[Int]]("cid") ~
    get[Option[Int]]("mcid") ~ get[Option[Double]]("surface") map {
    case tid ~ zid ~ cid ~ mcid ~ surface => Assolement(tid, zid, cid, mcid, surface)
  }
}
