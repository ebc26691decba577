// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.domain.model.counter

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A row of mat_comptages: the counter details of a materiel (codeinstallation is the mat_divers.id). provenImpossibility
 * is the agency's recognition that the counter cannot be installed, from agencyDecisionDate.
 */
case class Counter(id: Int, readingCoefficient: Option[Double], brand: Option[String], installationDate: Option[DateTime],
                   revisionDate: Option[DateTime], informative: Option[Boolean], provenImpossibility: Option[Boolean],
                   agencyDecisionDate: Option[DateTime])

object Counter {
  val parser: RowParser[Counter] = {
    get[Int]("codeinstallation") ~ get[Option[Double]]("coefflecture") ~ get[Option[String]]("marque") ~
      get[Option[DateTime]]("datepose") ~ get[Option[DateTime]]("daterevision") ~ get[Option[Boolean]]("informatif") ~
      get[Option[Boolean]]("impossibiliteprouvee") ~ get[Option[DateTime]]("datedecisionagence") map {
      case id ~ readingCoefficient ~ brand ~ installationDate ~ revisionDate ~ informative ~ provenImpossibility ~ agencyDecisionDate =>
        Counter(id, readingCoefficient, brand, installationDate, revisionDate, informative, provenImpossibility, agencyDecisionDate)
    }
  }
}
