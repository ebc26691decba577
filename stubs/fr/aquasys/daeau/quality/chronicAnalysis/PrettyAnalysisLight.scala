// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.chronicAnalysis

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * An analysis of an operation: its parameter, result and the result as read (value: "<" before a result under the
 * limits, remarks 2, 7 and 10, ">" above them, remark 3), its unit, remark, qualification and method codes, and the
 * values of the parameter in the threshold list asked for.
 */
case class PrettyAnalysisLight(operation: Int, parameter: Option[String], result: Option[Double], value: Option[String],
                               unit: Option[String], remark: Option[String], qualification: Option[String], method: Option[String],
                               threshold1: Option[Double], threshold2: Option[Double], threshold3: Option[Double],
                               threshold4: Option[Double])

object PrettyAnalysisLight {
  def interpreted(result: Option[Double], remark: Option[String]): Option[String] = result.map(r => remark.map(_.trim) match {
    case Some("2") | Some("7") | Some("10") => "<" + r
    case Some("3") => ">" + r
    case _ => r.toString
  })

  val parser: RowParser[PrettyAnalysisLight] = get[Int]("codeoperation") ~ get[Option[String]]("codeparametre") ~
    get[Option[Double]]("resultat") ~ get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~
    get[Option[String]]("codequalification") ~ get[Option[String]]("codemethode") ~ get[Option[Double]]("seuil1") ~
    get[Option[Double]]("seuil2") ~ get[Option[Double]]("seuil3") ~ get[Option[Double]]("seuil4") map {
    case operation ~ parameter ~ result ~ unit ~ remark ~ qualification ~ method ~ t1 ~ t2 ~ t3 ~ t4 =>
      PrettyAnalysisLight(operation, parameter, result, interpreted(result, remark), unit, remark, qualification, method, t1, t2, t3, t4)
  }
}
