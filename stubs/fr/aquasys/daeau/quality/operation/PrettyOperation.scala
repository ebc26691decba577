// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.operation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An analysis of an operation with its codes: laboratory, parameter, unit, support, fraction, remark, status, qualification, place. */
case class PrettyAnalysis(operation: Int, labo: Option[Double], analysisDate: Option[DateTime], parameter: Option[String],
                          result: Option[Double], unit: Option[String], support: Option[Double], fraction: Option[String],
                          remark: Option[String], status: Option[String], qualification: Option[String], localization: Option[String],
                          ld: Option[Double], lq: Option[Double], threshold1: Option[Double], threshold2: Option[Double],
                          threshold3: Option[Double], threshold4: Option[Double])

object PrettyAnalysis {
  val parser: RowParser[PrettyAnalysis] = get[Int]("codeoperation") ~ get[Option[Double]]("codelabo") ~ get[Option[DateTime]]("dateanalyse") ~
    get[Option[String]]("codeparametre") ~ get[Option[Double]]("resultat") ~ get[Option[String]]("codeunite") ~
    get[Option[Double]]("codesupport") ~ get[Option[String]]("codefraction") ~ get[Option[String]]("coderemarque") ~
    get[Option[String]]("statutmesure") ~ get[Option[String]]("codequalification") ~ get[Option[String]]("codelieu") ~
    get[Option[Double]]("limitedetection") ~ get[Option[Double]]("limitequantification") ~ get[Option[Double]]("seuil1") ~
    get[Option[Double]]("seuil2") ~ get[Option[Double]]("seuil3") ~ get[Option[Double]]("seuil4") map {
    case operation ~ labo ~ date ~ parameter ~ result ~ unit ~ support ~ fraction ~ remark ~ status ~ qualification ~ place ~ ld ~ lq ~
      t1 ~ t2 ~ t3 ~ t4 =>
      PrettyAnalysis(operation, labo, date, parameter, result, unit, support, fraction, remark, status, qualification, place, ld, lq,
        t1, t2, t3, t4)
  }
}

/** An operation with its point (code and name) and its analyses. */
case class PrettyOperation(operation: QualityOperation, pointCode: Option[String], pointName: Option[String], anaList: Seq[PrettyAnalysis])
