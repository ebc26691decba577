/*
 * Turns one database row of analysis results into a flat record that can be written as JSON. The
 * parser reads 22 nullable columns by their French names, chained with `~` in a fixed order. The
 * `map` pattern unpacks them in that same order and builds the case class by position. The
 * implicit `Writes` then outputs the record with its English field names as JSON keys.
 */
package model

import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Every field is an `Option`, so a NULL column becomes `None` instead of failing the row. The
 * threshold defaults only matter when code builds the record directly, since the parser always
 * fills them.
 */
case class AnalysisExcel(
                           startDate: Option[DateTime],
                           parameterLabel: Option[String],
                           unitLabel: Option[String],
                           result: Option[Double],
                           remarkCode: Option[String],
                           qualification: Option[Double],
                           status: Option[Double],
                           remarkLabel: Option[String],
                           qualificationLabel: Option[String],
                           statusLabel: Option[String],
                           threshold1: Option[String] = None,
                           threshold2: Option[String] = None,
                           threshold3: Option[String] = None,
                           threshold4: Option[String] = None,
                           parameterCode: Option[String],
                           unitCode: Option[String],
                           symbolUnit: Option[String],
                           methodCode: Option[String],
                           methodLabel: Option[String],
                           parameterGroupLabel: Option[String],
                           parameterUnderGroupLabel: Option[String],
                           supportCode: Option[String]
                         )

object AnalysisExcel {
  val parser: RowParser[AnalysisExcel] = {
    // `SqlParser.get` fails the row if a named column is missing from the result set. A present
    // column holding NULL just yields `None`.
    SqlParser.get[Option[DateTime]]("dateDebut") ~
      SqlParser.get[Option[String]]("nomParametre") ~
      SqlParser.get[Option[String]]("nomUnite") ~
      SqlParser.get[Option[Double]]("resultat") ~
      SqlParser.get[Option[String]]("codeRemarque") ~
      SqlParser.get[Option[Double]]("codeQualification") ~
      SqlParser.get[Option[Double]]("codeStatut") ~
      SqlParser.get[Option[String]]("nomRemarque") ~
      SqlParser.get[Option[String]]("nomQualification") ~
      SqlParser.get[Option[String]]("nomStatut") ~
      SqlParser.get[Option[String]]("seuil1") ~
      SqlParser.get[Option[String]]("seuil2") ~
      SqlParser.get[Option[String]]("seuil3") ~
      SqlParser.get[Option[String]]("seuil4") ~
      SqlParser.get[Option[String]]("codeParametre") ~
      SqlParser.get[Option[String]]("codeUnite") ~
      SqlParser.get[Option[String]]("symboleUnite") ~
      SqlParser.get[Option[String]]("codeMethode") ~
      SqlParser.get[Option[String]]("nomMethode") ~
      SqlParser.get[Option[String]]("nomGroupeParametre") ~
      SqlParser.get[Option[String]]("nomSousGroupeParametre") ~
      SqlParser.get[Option[String]]("codeSupport") map {
      // Bindings are matched by position, not by name. Swapping two `Option[String]` columns in
      // the chain would still compile but would put each value in the wrong field.
      case startDate ~ parameterLabel ~ unitLabel ~ result ~ remarkCode ~ qualification ~ status ~ remarkLabel ~ qualificationLabel ~ statusLabel
        ~ threshold1 ~ threshold2 ~ threshold3 ~ threshold4 ~ parameterCode
        ~ unitCode ~ symbolUnit ~ methodCode ~ methodLabel ~ parameterGroupLabel
        ~ parameterUnderGroupLabel ~ supportCode =>
        AnalysisExcel(startDate, parameterLabel, unitLabel, result, remarkCode, qualification, status, remarkLabel
          , qualificationLabel, statusLabel, threshold1, threshold2, threshold3, threshold4, parameterCode, unitCode, symbolUnit, methodCode
          , methodLabel, parameterGroupLabel, parameterUnderGroupLabel, supportCode)
    }
  }
  /**
   * This is not implicit, so callers must pass it explicitly. It returns a `JsError` if `codebss`
   * is absent or is not a string.
   */
  val codeStationRead: Reads[String] = (JsPath \ "codebss").read[String]
  /**
   * The macro leaves `None` fields out of the output object instead of writing them as null.
   */
  implicit val analysisExcelWrites: Writes[AnalysisExcel] = Json.writes[AnalysisExcel]

}
