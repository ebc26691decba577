// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.par.domain.scenario

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_pars_scenarios: a scenario of a PAR for one management unit; statusCode 1 is the active one. */
case class PARScenario(id: Long, idPAR: Long, managementCode: Option[Int], statusCode: Option[Int])

object PARScenario {
  val parser: RowParser[PARScenario] = {
    get[Long]("id") ~ get[Long]("idpar") ~ get[Option[Int]]("codeuge") ~ get[Option[Int]]("statut") map {
      case id ~ idPAR ~ managementCode ~ statusCode => PARScenario(id, idPAR, managementCode, statusCode)
    }
  }
}
