// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.accessCasing

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The access to the work itself (its head, its cover): a row of lien_installations_acces_ouvrage; closeType is a Sandre code. */
case class AccessCasing(idStation: Long, lockedAccess: Option[Boolean], differentsKeysAccess: Option[Boolean],
                        closeType: Option[Long], closingBrand: Option[String], closingModel: Option[String],
                        description: Option[String])

object AccessCasing {
  val parser: RowParser[AccessCasing] = get[Long]("codeinstallation") ~ get[Option[Boolean]]("accesverrouille") ~
    get[Option[Boolean]]("clesdifferentes") ~ get[Option[Long]]("typefermeture") ~ get[Option[String]]("marquefermeture") ~
    get[Option[String]]("modelefermeture") ~ get[Option[String]]("description") map {
    case id ~ locked ~ keys ~ closeType ~ brand ~ model ~ description =>
      AccessCasing(id, locked, keys, closeType, brand, model, description)
  }
}
