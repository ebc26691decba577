/*
 * Turns database rows describing a qualitometer's point into immutable records. The case class
 * holds two required numeric keys plus optional descriptive, coordinate, depth and date fields.
 * The companion's parser reads the French-named columns in a fixed order and builds one record per
 * row.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time._

/**
 * The field code defaults to None, so callers building a point by hand may leave it out.
 */
case class QualitometerPoint(
    codequalitometre: Double,
    codepoint: Double,
    identifier: Option[String],
    name: Option[String],
    xWater: Option[Double],
    yWater: Option[Double],
    totalLength: Option[Double],
    flowWidth: Option[Double],
    xUphill: Option[Double],
    yUphill: Option[Double],
    xDownstream: Option[Double],
    yDownstream: Option[Double],
    startDepth: Option[Double],
    endDepth: Option[Double],
    recommendedDepth: Option[Double],
    start: Option[DateTime],
    end: Option[DateTime],
    recommendation: Option[String],
    mainItem: Option[String],
    comment: Option[String],
    code: Option[String] = None)

object QualitometerPoint {

  // -- Parser
  def parser: RowParser[QualitometerPoint] = {
    // A NULL in codequalitometre or codepoint makes the row fail to parse, while the other columns
    // give None. The column names differ from the field names: "x" fills xWater and "xamont" fills
    // xUphill.
    get[Double]("codequalitometre") ~
      get[Double]("codepoint") ~
      get[Option[String]]("identifiant") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Double]]("longeurtotale") ~
      get[Option[Double]]("largeurdebit") ~
      get[Option[Double]]("xamont") ~
      get[Option[Double]]("yamont") ~
      get[Option[Double]]("xaval") ~
      get[Option[Double]]("yaval") ~
      get[Option[Double]]("profdebut") ~
      get[Option[Double]]("proffin") ~
      get[Option[Double]]("profondeurrecommandee") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("recommendation") ~
      get[Option[String]]("objetprincipal") ~
      get[Option[String]]("commentaires") ~
      get[Option[String]]("code") map {
        // The pattern takes apart the ~ chain from left to right, so its bindings must stay in the
        // same order as the get calls above.
        case codequalitometre ~ codepoint ~ identifier ~ name ~ xwater ~ ywater ~ totallength ~
          flowwidth ~ xuphill ~ yuphill ~ xdownstream ~ ydownstream ~ startDepth ~ endDepth ~
          recommendedDepth ~ start ~ end ~ recommendation ~ mainItem ~ comment ~ code =>
          // The arguments are passed by position, so their order must match the constructor's
          // field order.
          QualitometerPoint(codequalitometre, codepoint, identifier, name, xwater, ywater, totallength,
            flowwidth, xuphill, yuphill, xdownstream, ydownstream, startDepth, endDepth, recommendedDepth,
            start, end, recommendation, mainItem, comment, code)
      }
  }
}
