// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.casing

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_declarations_ouvrages_maj: what the declaration changes on the work of a point. */
case class DeclarationCasing(idSurvey: Long, idExploitation: Long, idInstallation: Long, protectionHead: Option[Boolean],
                             cementing: Option[Boolean], concreteCoping: Option[Boolean], comment: Option[String])

object DeclarationCasing {
  val parser: RowParser[DeclarationCasing] = get[Long]("enqueteid") ~ get[Long]("codeexploitation") ~ get[Long]("codeinstallation") ~
    get[Option[Boolean]]("teteprotection") ~ get[Option[Boolean]]("cimentation") ~ get[Option[Boolean]]("margellebeton") ~
    get[Option[String]]("commentaire") map {
    case idSurvey ~ idExploitation ~ idInstallation ~ protectionHead ~ cementing ~ concreteCoping ~ comment =>
      DeclarationCasing(idSurvey, idExploitation, idInstallation, protectionHead, cementing, concreteCoping, comment)
  }
}
