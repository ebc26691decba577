package model.piezometer

import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Piezometer network link object
 * @param idPiezo piezometer id
 * @param idNetwork network id
 * @param startDate link start date
 * @param endDate link end date
 */
case class PiezometerNetworkLinkOutput(
  idPiezo: Double,
  idNetwork: Double,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  label: Option[String] = None,
  mnemonic: Option[String] = Option.empty
)

/**
 * Piezometer network link companion object
 */
object PiezometerNetworkLinkOutput {
  /**
   * Both ids are read as non-optional, so a NULL code fails the row, while NULL dates, label or
   * mnemonic become None.
   */
  val parser: RowParser[PiezometerNetworkLinkOutput] = {
      get[Double]("codepiezometre") ~
      get[Double]("codereseau") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("mnemonique") map {
      // The pattern order must match the column chain order above.
      case idPiezo~idNetwork~startDate~endDate~label~mnemonic =>
        PiezometerNetworkLinkOutput.apply(idPiezo, idNetwork, startDate, endDate, label, mnemonic)
    }
  }

  /**
   * JSON keys use the field names, not the column names, and None fields are left out.
   */
  implicit val piezometerNetworkLinkWrites: Writes[PiezometerNetworkLinkOutput] = Json.writes[PiezometerNetworkLinkOutput]
}
