/*
 * Holds one exported analysis row, with a required id and 47 optional columns, and converts it in
 * both directions of the export. The companion's parser builds the case class from an Anorm result
 * row by reading columns 1 to 48 by position. The implicit Writes then turns each instance into
 * JSON. Data thus moves from SQL row to parser to case class to Writes to JSON. Column positions,
 * column types and constructor order are tied to each other, so the field list and the parser must
 * change together.
 */
package zennera.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import play.api.libs.json._
import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil

/**
 * Every field but id defaults to None, so a partial row can be built by naming only the known
 * fields, while id must always be given. Depth appears twice, as profdebut/proffin and as
 * prof_debut/prof_fin, and the parser fills them from different columns (18 and 19, then 43 and
 * 44).
 */
case class ExportZenneraAnalysisOutput(id : Long,
                                      analysisDate: Option[DateTime] = None,
                                      analysisHour: Option[DateTime] = None,
                                      producer: Option[Double] = None,
                                      labo: Option[Double] = None,
                                      siret_labo: Option[String] = None,
                                      lbl_labo: Option[String] = None,
                                      accreditation:  Option[String] = None,
                                      result: Option[Double] = None,
                                      parameter: Option[String] = None,
                                      lbl_parametre: Option[String] = None,
                                      unit: Option[String] = None,
                                      lbl_unite: Option[String] = None,
                                      remark: Option[String] = None,
                                      location: Option[String] = None,
                                      trouble: Option[String] = None,
                                      statutmesure: Option[String] = None,
                                      profdebut: Option[Double] = None,
                                      proffin: Option[Double] = None,
                                      qualification: Option[String] = None,
                                      method: Option[String] = None,
                                      lbl_methode: Option[String] = None,
                                      fraction: Option[String] = None,
                                      lbl_fraction: Option[String] = None,
                                      methodFraction: Option[String] = None,
                                      lbl_methodefraction: Option[String] = None,
                                      support: Option[String] = None,
                                      lbl_support: Option[String] = None,
                                      status: Option[String] = None,
                                      analysisComment: Option[String] = None,
                                      resultComment: Option[String] = None,
                                      specimen: Option[Double] = None,
                                      uncertainty: Option[Double] = None,
                                      solvent: Option[String] = None,
                                      refResult: Option[String] = None,
                                      quantitationLimit: Option[Double] = None,
                                      detectionLimit: Option[Double] = None,
                                      saturationThreshold: Option[Double] = None,
                                      filteredVolume: Option[Double] = None,
                                      codeproducteurprincipal: Option[Int] = None,
                                      codePoint : Option[String] = None,
                                      namePoint: Option[String] = None,
                                      prof_debut: Option[Double] = None,
                                      prof_fin: Option[Double] = None,
                                      sandre_labo:Option[String] = None,
                                      siret_producer: Option[String] = None,
                                      sandre_producer: Option[String] = None,
                                      symbole_unite: Option[String] = None)

/**
 * The DateTimeFormatUtil wildcard import is scoped to this object, so its members are visible to
 * both the Writes and the parser below.
 */
object ExportZenneraAnalysisOutput {

  import DateTimeFormatUtil._

  /**
   * Jsonx builds the format field by field, which copes with a case class of 48 fields. The
   * imported encoder keeps each JSON key equal to its field name, so siret_labo is written as
   * "siret_labo". Only the Writes side is exposed implicitly, so this val offers no JSON reading.
   */
  implicit val operationWrites: Writes[ExportZenneraAnalysisOutput] = Jsonx.formatCaseClass[ExportZenneraAnalysisOutput]

  // Columns are read by position, in the order of the case class fields
  val parser: RowParser[ExportZenneraAnalysisOutput] = {
      // Anorm column indexes start at 1, so column 1 is id and column 48 is symbole_unite. Every
      // column but the first is read as an Option, so a SQL NULL becomes None. Because id is a
      // bare Long, a NULL id makes the whole row fail to parse. A value of an incompatible type
      // also fails the row rather than giving None; for example, text in column 40 fails because
      // that column is read as Int.
      get[Long](1) ~
      get[Option[DateTime]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[Double]](4) ~
      get[Option[Double]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[Double]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[Double]](18) ~
      get[Option[Double]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[String]](29) ~
      get[Option[String]](30) ~
      get[Option[String]](31) ~
      get[Option[Double]](32) ~
      get[Option[Double]](33) ~
      get[Option[String]](34) ~
      get[Option[String]](35) ~
      get[Option[Double]](36) ~
      get[Option[Double]](37) ~
      get[Option[Double]](38) ~
      get[Option[Double]](39) ~
      get[Option[Int]](40) ~
      get[Option[String]](41) ~
      get[Option[String]](42) ~
      get[Option[Double]](43) ~
      get[Option[Double]](44) ~
      get[Option[String]](45) ~
      get[Option[String]](46) ~
      get[Option[String]](47) ~
      get[Option[String]](48) map {
      // The ~ chain nests to the left, so this pattern binds names strictly in column order, and
      // each name stands only for a position. Swapping two names of the same type, such as
      // siret_labo and lbl_labo, still compiles but silently swaps their data.
      case id~analysisDate~analysisHour~producer~labo~siret_labo~lbl_labo~accreditation~
           result~parameter~lbl_parametre~unit~lbl_unite~remark~location~trouble~statutmesure~
           profdebut~proffin~qualification~method~lbl_methode~fraction~lbl_fraction~methodFraction~
           lbl_methodefraction~support~lbl_support~status~analysisComment~resultComment~specimen~
           uncertainty~solvent~refResult~quantitationLimit~detectionLimit~saturationThreshold~
           filteredVolume~codeproducteurprincipal~codePoint~namePoint~prof_debut~prof_fin~
           sandre_labo~siret_producer~sandre_producer~symbole_unite =>
        // Arguments are passed by position, so their order must follow the constructor as well as
        // the pattern above. For example, the 40th value, codeproducteurprincipal, must land in
        // the 40th parameter, the only Option[Int].
        ExportZenneraAnalysisOutput(id, analysisDate, analysisHour, producer, labo, siret_labo, lbl_labo, accreditation, result,
          parameter, lbl_parametre, unit, lbl_unite, remark, location, trouble, statutmesure, profdebut, proffin, qualification,
          method, lbl_methode, fraction, lbl_fraction, methodFraction, lbl_methodefraction, support, lbl_support, status,
          analysisComment, resultComment, specimen, uncertainty, solvent, refResult, quantitationLimit, detectionLimit,
          saturationThreshold, filteredVolume, codeproducteurprincipal, codePoint, namePoint, prof_debut, prof_fin,
          sandre_labo, siret_producer, sandre_producer, symbole_unite)
    }
  }
}
