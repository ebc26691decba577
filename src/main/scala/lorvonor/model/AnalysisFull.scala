/*
 * Models one analysis result as a flat record and moves it between database rows and JSON. The
 * companion's parser reads a row's thirty columns into the case class, and the Format in the
 * companion serializes the record. Three identifiers are required and every other attribute is
 * optional, so a row with missing measurements still parses. toAnalysis builds a minimal record
 * from a result, parameter, remark and qualification.
 */
package lorvonor.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Field order matters because the parser fills these fields by position. Reordering or inserting a
 * field means changing the parser's pattern and constructor call to match. The None defaults let
 * toAnalysis name only the fields it sets.
 */
case class AnalysisFull(id: Double,
                        prelevementId: Double,
                        qualitometerId: Double,
                        analysisDate: Option[DateTime] = None,
                        analysisHour: Option[DateTime] = None,
                        producer: Option[Double] = None,
                        labo: Option[Double] = None,
                        accreditation: Option[String] = None,
                        result: Option[Double] = None,
                        parameter: Option[String] = None,
                        unit: Option[String] = None,
                        remark: Option[String] = None,
                        location: Option[String] = None,
                        trouble: Option[String] = None,
                        qualification: Option[String] = None,
                        method: Option[String] = None,
                        fraction: Option[String] = None,
                        methodFraction: Option[String] = None,
                        support: Option[String] = None,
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
                        filteredVolume: Option[Double] = None)

/**
 * Jsonx is used because Play's Json.format macro cannot handle case classes with more than 22
 * fields, and this one has thirty.
 */
object AnalysisFull {

  // Generated format: collects every field error on read, drops null fields on write
  implicit val operationWrites: Format[AnalysisFull] = Jsonx.formatCaseClass[AnalysisFull]

  /**
   * Columns are looked up by name, so their order in the SELECT does not matter. A NULL in any of
   * the first three columns fails the row, and a NULL in any other column becomes None.
   */
  val parser: RowParser[AnalysisFull] = {
    get[Double]("numanalyse") ~
      get[Double]("numprelevement") ~
      get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~
      get[Option[DateTime]]("heureanalyse") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codelabo") ~
      get[Option[String]]("accreditation") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("coderemarque") ~
      get[Option[String]]("codelieu") ~
      get[Option[String]]("codedifficulte") ~
      get[Option[String]]("codequalification") ~
      get[Option[String]]("codemethode") ~
      get[Option[String]]("codefraction") ~
      get[Option[String]]("codemethodefraction") ~
      get[Option[String]]("codesupport") ~
      get[Option[String]]("statutmesure") ~
      get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("commentaireresultat") ~
      get[Option[Double]]("numechantillon") ~
      get[Option[Double]]("incertitudeanalytique") ~
      get[Option[String]]("codesolvant") ~
      get[Option[String]]("resultatref") ~
      get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~
      get[Option[Double]]("seuilsaturation") ~
      get[Option[Double]]("volumefiltre") map {
      // Each binding is matched by position against the ~ chain. samplingProducer holds the
      // numechantillon column and is passed into the specimen slot. Many neighbouring fields share
      // a type, so a misplaced binding would still compile.
      case analyseId ~ samplingId ~ qualitometerId ~ analysisDate ~ analysisHour ~ producer ~ labo ~
        accreditation ~ result ~ parameter ~ unit ~ remark ~ location ~ trouble ~ qualification ~ method ~ fraction ~
        methodFraction ~ support ~ status ~ analysisComment ~ resultComment ~ samplingProducer ~ uncertainty ~
        solvent ~ refResult ~ quantitationLimit ~ detectionLimit ~ saturationThreshold ~ filteredVolume =>
        AnalysisFull(
          analyseId, samplingId, qualitometerId, analysisDate, analysisHour, producer, labo, accreditation, result, parameter,
          unit, remark, location, trouble, qualification, method, fraction, methodFraction, support, status, analysisComment,
          resultComment, samplingProducer, uncertainty, solvent, refResult, quantitationLimit, detectionLimit,
          saturationThreshold, filteredVolume
        )
    }
  }

  /**
   * Any field not passed in stays None, and id is 0. For example, toAnalysis(5, 12, 0.3, "P", "R",
   * "Q") gives id 0, prelevementId 5.0, qualitometerId 12.0 and result Some(0.3). Its parameter,
   * remark and qualification are Some("P"), Some("R") and Some("Q"), and its dates, limits and
   * comments are None.
   */
  def toAnalysis(sampleId: Double, qualitometerCode: Double, result: Double, parameterCode: String, remarkCode: String, qualification: String): AnalysisFull =
    AnalysisFull(0, sampleId, qualitometerCode, result = Some(result), parameter = Some(parameterCode), remark = Some(remarkCode), qualification = Some(qualification))
}
