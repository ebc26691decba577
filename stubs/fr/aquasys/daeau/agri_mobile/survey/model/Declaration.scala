// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.survey.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of agri_declarations: the declaration of an exploitation in a survey, its status and its last step done (of 4). */
case class Declaration(idDeclaration: Long, idExploitation: Option[Long], idSurvey: Option[Long], statusCode: Option[Int],
                       lastStep: Option[Int], comment: Option[String], updateDate: Option[DateTime], updateLogin: Option[String])

object Declaration {
  val parser: RowParser[Declaration] = {
    get[Long]("id") ~ get[Option[Long]]("codeexploitation") ~ get[Option[Long]]("enqueteid") ~ get[Option[Int]]("statut") ~
      get[Option[Int]]("derniereetape") ~ get[Option[String]]("commentaires") ~ get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      case idDeclaration ~ idExploitation ~ idSurvey ~ statusCode ~ lastStep ~ comment ~ updateDate ~ updateLogin =>
        Declaration(idDeclaration, idExploitation, idSurvey, statusCode, lastStep, comment, updateDate, updateLogin)
    }
  }
}
