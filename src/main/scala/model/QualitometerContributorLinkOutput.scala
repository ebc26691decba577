/*
 * Turns one SQL result row linking a qualitometer to a contributor into a case class of optional
 * fields, using an Anorm parser that reads seven named columns and chains them with ~.
 */
package model

import anorm.~
import anorm.SqlParser._
import org.joda.time.DateTime

case class QualitometerContributorLinkOutput(idQualito: Option[Double],
                                       idContributor: Option[Double],
                                       nameContributor: Option[String],
                                       internalReference: Option[String],
                                       contributorType: Option[Double],
                                       startDate: Option[DateTime],
                                       endDate: Option[DateTime])

object QualitometerContributorLinkOutput {
  /**
   * Each column is read as an Option, so a NULL becomes None instead of failing, but a column name
   * absent from the result still makes the parse fail.
   */
  val parser = {
    get[Option[Double]]("codequalitometre") ~
    get[Option[Double]]("CodeIntervenant") ~
    get[Option[String]]("Nom") ~
    get[Option[String]]("ReferenceInterne") ~
    get[Option[Double]]("typeIntervenant") ~
    get[Option[DateTime]]("datedebut") ~
    get[Option[DateTime]]("datefin") map {
      // Positions must follow the get chain's order; codequalitometre lands in idQualito.
      case codeqliometre ~ idContributor ~ nameContributor ~ internalReference ~ contributorType ~ startDate ~ endDate =>
        QualitometerContributorLinkOutput(codeqliometre, idContributor, nameContributor, internalReference, contributorType, startDate, endDate)
    }
  }
}
