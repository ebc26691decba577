/*
 * Reads a row of codepiezometre, carteign, cartegeologique, parcelle and section into a
 * PiezoInfoGeo through its parser.
 */
package model.bookmark

import anorm.{RowParser, SqlParser, ~}

case class PiezoInfoGeo(idPiezo: Double,
                        ignMap: Option[String],
                        geologicalMap: Option[String],
                        parcel: Option[String],
                        section: Option[String])

object PiezoInfoGeo {

  val parser: RowParser[PiezoInfoGeo] = {

    import SqlParser.get

    // codepiezometre is read as a plain Double; the four text columns may be null and then read as
    // None.
    get[Double]("codepiezometre") ~
      get[Option[String]]("carteign") ~
      get[Option[String]]("cartegeologique") ~
      get[Option[String]]("parcelle") ~
      get[Option[String]]("section") map {
      case idPiezo ~ ignMap ~ geologicalMap ~ parcel ~ section =>
        PiezoInfoGeo(idPiezo, ignMap, geologicalMap, parcel, section)
    }
  }
}
