// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.domain

import anorm.SqlParser.get
import anorm.RowParser

/** A row of agri_pars_enquetes: a survey linked to a PAR. */
case class PARSurvey(idSurvey: Long)

object PARSurvey {
  val parser: RowParser[PARSurvey] = get[Long]("idenquete") map (idSurvey => PARSurvey(idSurvey))
}
