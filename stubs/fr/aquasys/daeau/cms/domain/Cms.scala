// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.cms.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An article of the CMS (a row of cms) in its category (0 when it has none), with its author, titles, comment and footer. */
case class Cms(id: Long, idCategory: Int, title: Option[String], subtitle: Option[String], author: Option[String], comment: Option[String],
               footer: Option[String], footerContent: Option[String], updateDate: Option[DateTime])

object Cms {
  val parser: RowParser[Cms] = get[Long]("id") ~ get[Int]("idcategorie") ~ get[Option[String]]("titre") ~ get[Option[String]]("soustitre") ~
    get[Option[String]]("auteur") ~ get[Option[String]]("commentaire") ~ get[Option[String]]("piedpage") ~
    get[Option[String]]("contenupiedpage") ~ get[Option[DateTime]]("datemaj") map {
    case id ~ category ~ title ~ subtitle ~ author ~ comment ~ footer ~ footerContent ~ updateDate =>
      Cms(id, category, title, subtitle, author, comment, footer, footerContent, updateDate)
  }
}
