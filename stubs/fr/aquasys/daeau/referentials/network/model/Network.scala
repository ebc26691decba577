// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.network.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A network of stations: a row of reseaux. */
case class Network(code: Int, name: Option[String], mnemonic: Option[String], comment: Option[String], dce: Option[String])

object Network {
  val parser: RowParser[Network] = get[Int]("codereseau") ~ get[Option[String]]("libelle") ~ get[Option[String]]("mnemonique") ~ get[Option[String]]("commentaire") ~
    get[Option[String]]("dce") map {
    case code ~ name ~ mnemonic ~ comment ~ dce => Network(code, name, mnemonic, comment, dce)
  }
}
