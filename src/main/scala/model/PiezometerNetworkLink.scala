package model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{JsPath, Json, Reads, Writes}

/**
  * piezometer network link class
  * @param idPiezo piezometer id
  * @param idNetwork freatic network id
  * @param startDate link start date
  * @param endDate link end date
  */
case class PiezometerNetworkLink (
                                 idPiezo: Double,
                                 idNetwork: Double,
                                 startDate: Option[DateTime] = None,
                                 endDate: Option[DateTime] = None
                                 )

object PiezometerNetworkLink {

  /**
    * piezometerNetworkLink parser for anorm
    */
  val parser = get[Double]("codepiezometre") ~
    get[Double]("codereseau") ~
    get[Option[DateTime]]("datedebut") ~
    get[Option[DateTime]]("datefin") map {
    // Null datedebut or datefin columns become None rather than failing the row.
    case idPiezo  ~
      idNetwork ~
      startDate ~
      endDate
      => PiezometerNetworkLink(idPiezo, idNetwork, startDate, endDate)
  }

  /**
   * Dates left as None are omitted from the written JSON rather than written as null.
   */
  implicit val piezometerNetworkLinkWrites: Writes[PiezometerNetworkLink] = Json.writes[PiezometerNetworkLink]

  /**
   * Both reads take the same top-level "id" field as an Int.
   */
  val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]
  val networkRead: Reads[Int] = (JsPath \ "id").read[Int]

}
