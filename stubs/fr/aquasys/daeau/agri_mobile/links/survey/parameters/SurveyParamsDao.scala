// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.survey.parameters

import java.sql.Connection

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject

/** A row of agri_enquetes_parametres: a setting of a survey. */
case class SurveyParam(idSurvey: Long, parameter: String, value: Option[String])

object SurveyParam {
  val parser: RowParser[SurveyParam] = get[Long]("enqueteid") ~ get[String]("parametre") ~ get[Option[String]]("valeur") map {
    case idSurvey ~ parameter ~ value => SurveyParam(idSurvey, parameter, value)
  }
}

@ImplementedBy(classOf[AnormSurveyParamsDao])
trait SurveyParamsDao {
  /** The settings of the survey. */
  def getSurveyParamsWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyParam]
}

class AnormSurveyParamsDao @Inject()() extends SurveyParamsDao {
  def getSurveyParamsWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyParam] =
    SQL"SELECT * FROM agri_enquetes_parametres WHERE enqueteid = $idSurvey ORDER BY parametre".as(SurveyParam.parser.*)
}
