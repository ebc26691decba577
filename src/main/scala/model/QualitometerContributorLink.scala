/*
 * Maps a database row linking a qualitometer to a contributor into a case class, and converts that
 * class to and from JSON.
 */
package model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class QualitometerContributorLink(idQualito: Double,
                                       idContributor: Option[Double],
                                       startDate: Option[DateTime],
                                       endDate: Option[DateTime],
                                       internalReference: Option[String],
                                       contributorType: Option[Double],
                                       contactCode: Option[Double])

object QualitometerContributorLink{

  /**
   * Columns are read in case class field order; only codequalitometre is required, so a NULL there
   * fails the row while other NULLs become None.
   */
  val parser: RowParser[QualitometerContributorLink] =
    get[Double]("codequalitometre") ~
      get[Option[Double]]("codeintervenant") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("referenceinterne") ~
      get[Option[Double]]("typeintervenant") ~
      get[Option[Double]]("codecontact") map {
      // The containerType binding holds typeintervenant and fills contributorType by position.
      case idQualito~idContributor~startDate~endDate~internalReference~containerType~contactCode =>
        QualitometerContributorLink(idQualito, idContributor, startDate, endDate, internalReference, containerType, contactCode)
    }

  /**
   * Jsonx builds the writer and Play's macro the reader, both using the imported DateTime formats
   * for the date fields.
   */
  implicit val qualitometereContributorLinkWrites: Writes[QualitometerContributorLink] = Jsonx.formatCaseClass[QualitometerContributorLink]

  implicit val natureReads = Json.reads[QualitometerContributorLink]

}
