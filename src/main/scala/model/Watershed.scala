/*
 * Reads a row of codebv, code, nom, superficie, commentaire and parent into a Watershed through
 * its parser.
 */
package model

import anorm.{RowParser, SqlParser, ~}

case class Watershed(id: Double,
                     code: Option[String],
                     name: Option[String],
                     area: Option[Double],
                     comment: Option[String],
                     parent: Option[Double])

object Watershed {

  val parser: RowParser[Watershed] = {

    import SqlParser.get

    // Only codebv is read as a plain Double; every other column is optional and reads as None when
    // null.
    get[Double]("codebv") ~
      get[Option[String]]("code") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("superficie") ~
      get[Option[String]]("commentaire") ~
      get[Option[Double]]("parent") map {
      case id ~ code ~ name ~ area ~ comment ~ parent =>
        Watershed(id, code, name, area, comment, parent)
    }
  }
}
