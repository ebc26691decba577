// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.links.accessSite

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The site access of an installation (fence, gate, signs, key box): a row of lien_installations_acces_site; the codes are Sandre codes. */
case class AccessSite(idStation: Long, fence: Option[Boolean], fenceType: Option[Long], fenceHeight: Option[Double],
                      fenceState: Option[Long], portal: Option[Boolean], portalType: Option[Long], portalState: Option[Long],
                      panelAccessRestriction: Option[Boolean], panelState: Option[Long], keyBox: Option[Boolean],
                      typekeys: Option[Long], keyBoxState: Option[Long], closingBrand: Option[String], closingModel: Option[String])

object AccessSite {
  val parser: RowParser[AccessSite] = get[Long]("codeinstallation") ~ get[Option[Boolean]]("cloture") ~
    get[Option[Long]]("typecloture") ~ get[Option[Double]]("hauteurcloture") ~ get[Option[Long]]("etatcloture") ~
    get[Option[Boolean]]("portail") ~ get[Option[Long]]("typeportail") ~ get[Option[Long]]("etatportail") ~
    get[Option[Boolean]]("panneaurestriction") ~ get[Option[Long]]("etatpanneau") ~ get[Option[Boolean]]("boitecles") ~
    get[Option[Long]]("typecles") ~ get[Option[Long]]("etatboitecles") ~ get[Option[String]]("marquefermeture") ~
    get[Option[String]]("modelefermeture") map {
    case id ~ fence ~ fenceType ~ fenceHeight ~ fenceState ~ portal ~ portalType ~ portalState ~ panel ~ panelState ~
      keyBox ~ typekeys ~ keyBoxState ~ brand ~ model =>
      AccessSite(id, fence, fenceType, fenceHeight, fenceState, portal, portalType, portalState, panel, panelState,
        keyBox, typekeys, keyBoxState, brand, model)
  }
}
