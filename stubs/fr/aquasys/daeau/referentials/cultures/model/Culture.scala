// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.cultures.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A crop of the referential (agri_cultures); periodeSemence: 0 multi-year, 1 spring, 2 autumn. */
case class Culture(id: Int, name: Option[String], teteRotation: Option[Boolean], legumineuse: Option[Boolean],
                   periodeSemence: Option[Int], referentiel: Option[Boolean], usermaj: Option[String], datemaj: Option[DateTime])

object Culture {
  val parser: RowParser[Culture] = get[Int]("cid") ~ get[Option[String]]("libelle") ~ get[Option[Boolean]]("teterotation") ~
    get[Option[Boolean]]("legumineuse") ~ get[Option[Int]]("periodesemence") ~ get[Option[Boolean]]("referentiel") ~
    get[Option[String]]("usermaj") ~ get[Option[DateTime]]("datemaj") map {
    case id ~ name ~ teteRotation ~ legumineuse ~ periodeSemence ~ referentiel ~ usermaj ~ datemaj =>
      Culture(id, name, teteRotation, legumineuse, periodeSemence, referentiel, usermaj, datemaj)
  }
}
