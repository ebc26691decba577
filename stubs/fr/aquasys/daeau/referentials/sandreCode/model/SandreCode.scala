// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of codes_sandre; a code without a label has the name "". */
case class SandreCode(field: String, code: Int, name: String, reference: Option[String], mnemonique: Option[String] = None,
                      comment: Option[String] = None)

object SandreCode {
  val parser: RowParser[SandreCode] = get[String]("champ") ~ get[Int]("code") ~ get[Option[String]]("libelle") ~
    get[Option[String]]("codereference") ~ get[Option[String]]("mnemonique") ~ get[Option[String]]("commentaire") map {
    case field ~ code ~ name ~ reference ~ mnemonique ~ comment => SandreCode(field, code, name.getOrElse(""), reference, mnemonique, comment)
  }
}
