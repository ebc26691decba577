// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** A row of codes_sandre: the label of a code of a field, its reference, its status, its mnemonic and its comment. */
case class SandreCode(field: String, code: Int, name: String, reference: Option[String] = None, status: Option[Int] = None,
                      mnemonique: Option[String] = None, comment: Option[String] = None)

object SandreCode {
  val parser: RowParser[SandreCode] = get[String]("champ") ~ get[Int]("code") ~ get[Option[String]]("libelle") ~
    get[Option[String]]("codereference") ~ get[Option[Int]]("statut") ~ get[Option[String]]("mnemonique") ~
    get[Option[String]]("commentaire") map {
    case field ~ code ~ name ~ reference ~ status ~ mnemonique ~ comment =>
      SandreCode(field, code, name.getOrElse(""), reference, status, mnemonique, comment)
  }

  implicit val format: Format[SandreCode] = Json.format[SandreCode]
}
