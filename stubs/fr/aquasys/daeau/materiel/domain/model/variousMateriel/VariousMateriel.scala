// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.model.variousMateriel

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of mat_divers: a pump, a counter or another piece of materiel. administrator is its manager (codegestionnaire). */
case class VariousMateriel(id: Int, reference: Option[String], name: Option[String], serialNumber: Option[String],
                           materielType: Option[Int], mobilityCode: Option[Int], rent: Option[Boolean],
                           isShared: Option[Boolean], comment: Option[String], administrator: Option[Int],
                           updateDate: Option[DateTime])

object VariousMateriel {
  val parser: RowParser[VariousMateriel] = {
    get[Int]("id") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("noserie") ~
      get[Option[Int]]("type") ~ get[Option[Int]]("codemobilite") ~ get[Option[Boolean]]("location") ~
      get[Option[Boolean]]("partage") ~ get[Option[String]]("commentaire") ~ get[Option[Int]]("codegestionnaire") ~
      get[Option[DateTime]]("datemaj") map {
      case id ~ reference ~ name ~ serialNumber ~ materielType ~ mobilityCode ~ rent ~ isShared ~ comment ~ administrator ~ updateDate =>
        VariousMateriel(id, reference, name, serialNumber, materielType, mobilityCode, rent, isShared, comment, administrator, updateDate)
    }
  }
}
