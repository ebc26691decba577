// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.survey.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A row of agri_enquetes: a survey of a year (surveyType 1: the declarations of the real volumes of the year before),
 * the organisation that runs it (contributorId), the CMS text of its notification letter (cmsId) and the date of the
 * authorisation order (authorizationDate); startDate is the first day of its period (datedebut).
 */
case class Survey(idSurvey: Long, year: Option[Int], surveyType: Option[Int] = None, endDate: Option[DateTime] = None,
                  contributorId: Option[Long] = None, cmsId: Option[Long] = None, authorizationDate: Option[DateTime] = None,
                  startDate: Option[DateTime] = None)

object Survey {
  val parser: RowParser[Survey] = {
    get[Long]("id") ~ get[Option[Int]]("annee") ~ get[Option[Int]]("typeenquete") ~ get[Option[DateTime]]("datefin") ~
      get[Option[Long]]("codeintervenant") ~ get[Option[Long]]("idcms") ~ get[Option[DateTime]]("datearrete") ~
      get[Option[DateTime]]("datedebut") map {
      case idSurvey ~ year ~ surveyType ~ endDate ~ contributorId ~ cmsId ~ authorizationDate ~ startDate =>
        Survey(idSurvey, year, surveyType, endDate, contributorId, cmsId, authorizationDate, startDate)
    }
  }
}
