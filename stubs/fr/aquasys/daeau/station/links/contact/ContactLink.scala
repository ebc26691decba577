// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links.contact

import anorm.SqlParser.get
import anorm.RowParser

/** A contact (contacts) of a station. */
case class ContactLink(contactCode: Option[Int])

object ContactLink {
  val parser: RowParser[ContactLink] = get[Option[Int]]("codecontact") map (ContactLink(_))
}
