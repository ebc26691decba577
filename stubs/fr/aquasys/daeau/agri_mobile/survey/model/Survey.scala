// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.survey.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_enquetes. */
case class Survey(idSurvey: Long, year: Option[Int])

object Survey {
  val parser: RowParser[Survey] = {
    get[Long]("id") ~ get[Option[Int]]("annee") map {
      case idSurvey ~ year => Survey(idSurvey, year)
    }
  }
}
