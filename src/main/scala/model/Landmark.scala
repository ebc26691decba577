/*
 * Builds Landmark records, each a height with a validity period tied to idPiezo. They come either
 * from XML nodes through parseAdes or from SQL rows through the implicit anorm parser, and are
 * written as JSON by the derived Writes.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.collection.immutable.Seq
import scala.util.Try
import scala.xml.NodeSeq

case class Landmark( idPiezo: Long,
                     startDate: DateTime,
                     endDate: Option[DateTime],
                     height: Double,
                     origin: Int,
                     comment: Option[String])
object Landmark {
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * Each node yields one Landmark; an empty or malformed start date, height or origin code throws,
   * while an unparseable end date becomes None.
   */
  def parseAdes(xml: NodeSeq, idPiezo: Long): Seq[Landmark] = {
    xml.map(landmark => Landmark (
      idPiezo,
      startDate = dateFormat.parseDateTime((landmark \ "DateDebValiditeReperePointEau").text),
      endDate = Try(dateFormat.parseDateTime((landmark \ "DateFinValiditeReperePointEau").text)).toOption,
      height = (landmark \ "HauteurReperePointEau").text.toDouble,
      origin = (landmark \ "RefAltimetriquePointEau" \ "NatureRefAltimetrique" \ "CdNatureRefAltimetrique").text.toInt,
      comment = Try((landmark \ "ComReperePointEau").text).toOption
    ))
  }

  implicit val parser: RowParser[Landmark] = {
    // Columns are read by position, 1 to 6, in field order, so the query must select them in
    // exactly that order.
    get[Long] (1) ~
      get[DateTime] (2) ~
      get[Option[DateTime]] (3) ~
      get[Double] (4) ~
      get[Int] (5) ~
      get[Option[String]] (6) map {
      case idPiezo~startDate~endDate~height~origin~comment =>
        Landmark(idPiezo, startDate, endDate, height, origin, comment)
    }
  }

  implicit val landmarkWrites: Writes[Landmark] = Json.writes[Landmark]
}
