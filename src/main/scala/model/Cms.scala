package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A CMS text (a row of cms): here the notification letter of a survey. title is the letter's object, comment its body,
 * author the person it follows up for, footer the signatory and footerContent the address at the foot of the page.
 * The defaults are the empty letter.
 */
case class Cms(id: Long = -1,
               title: String = "",
               subtitle: Option[String] = None,
               author: Option[String] = None,
               comment: Option[String] = None,
               footer: Option[String] = None,
               footerContent: Option[String] = None)

object Cms {
  val parser: RowParser[Cms] = {
    get[Long]("id") ~
      get[Option[String]]("titre") ~
      get[Option[String]]("soustitre") ~
      get[Option[String]]("auteur") ~
      get[Option[String]]("commentaire") ~
      get[Option[String]]("piedpage") ~
      get[Option[String]]("contenupiedpage") map {
      case id ~ title ~ subtitle ~ author ~ comment ~ footer ~ footerContent =>
        Cms(id, title.getOrElse(""), subtitle, author, comment, footer, footerContent)
    }
  }
}
