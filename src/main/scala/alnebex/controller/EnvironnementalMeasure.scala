package alnebex.controller

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * An environmental measure taken at a station during a sample's operation: its value, date, comment, parameter, method
 * and unit (MesureEnvironnementale of LABO_DEST).
 */
case class EnvironnementalMeasure(codequalitometre: Int, codeOperation: Option[Double], data: Option[Double],
                                  dteMeasure: Option[DateTime], comment: Option[String], param: Option[Double],
                                  method: Option[String], unit: Option[String])

object EnvironnementalMeasure {
  /** A row of mesures_environnementales. */
  val parser: RowParser[EnvironnementalMeasure] = get[Int]("codequalitometre") ~ get[Option[Double]]("codeoperation") ~
    get[Option[Double]]("resultat") ~ get[Option[DateTime]]("datemesure") ~ get[Option[String]]("commentaire") ~
    get[Option[Double]]("codeparametre") ~ get[Option[String]]("codemethode") ~ get[Option[String]]("codeunite") map {
    case station ~ operation ~ data ~ date ~ comment ~ param ~ method ~ unit =>
      EnvironnementalMeasure(station, operation, data, date, comment, param, method, unit)
  }
}
