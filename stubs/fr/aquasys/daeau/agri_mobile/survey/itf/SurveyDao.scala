// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.survey.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.survey.model.Survey
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSurveyDao])
trait SurveyDao {
  /** The survey, or None when it does not exist. login is the caller's user; the stand-in does not check it. */
  def getSurvey(idSurvey: Long, login: String): Option[Survey]
}

class AnormSurveyDao @Inject()(database: Database) extends SurveyDao {

  def getSurvey(idSurvey: Long, login: String): Option[Survey] = database.withConnection { implicit c =>
    SQL"SELECT * FROM agri_enquetes WHERE id = $idSurvey".as(Survey.parser.singleOpt)
  }
}
