/*
 * Maps a SQL result row to an Aquifer through an Anorm row parser.
 */
package model

import anorm.{RowParser, SqlParser, ~}

case class Aquifer(codePiezo: Double,
                   codeAquifer: Double,
                   name: Option[String],
                   margatCode: Option[String],
                   comment: Option[String])

object Aquifer {

  val parser: RowParser[Aquifer] = {

    import SqlParser.get

    // Both codes must be non-null numbers or the row fails, and the three text columns become None
    // when null.
    get[Double]("codepiezometre") ~
      get[Double]("codeaquifere") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("codemargat") ~
      get[Option[String]]("commentaire") map {
      case codePiezo ~ codeAquifer ~ name ~ margatCode ~ comment =>
        Aquifer(codePiezo, codeAquifer, name, margatCode, comment)
    }

  }
}
