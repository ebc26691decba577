/*
 * Builds PiezometerContributorLink values from SQL rows through an Anorm row parser over seven
 * named columns, taken in case class field order.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

case class PiezometerContributorLink(
    idPiezo: Double,
    idContributor: Option[Double],
    name: Option[String],
    startDate: Option[DateTime],
    endDate: Option[DateTime],
    internalReference: Option[String],
    contributorType: Option[Double]
)

object PiezometerContributorLink {

  val parser: RowParser[PiezometerContributorLink] = {
    // Only codepiezometre is read without Option, so a null there fails the row; the other columns
    // become None when null.
    get[Double]("codepiezometre") ~
    get[Option[Double]]("codeintervenant") ~
    get[Option[String]]("nom") ~
    get[Option[DateTime]]("datedebut") ~
    get[Option[DateTime]]("datefin") ~
    get[Option[String]]("referenceinterne") ~
    get[Option[Double]]("typeintervenant") map { case idPiezo ~ idContributor ~ name ~ startDate ~ endDate ~ internalReference ~ contributorType =>
       PiezometerContributorLink(idPiezo, idContributor, name, startDate, endDate, internalReference, contributorType)
    }
  }
}
