/*
 * Defines the analysis operation record and how it moves in and out of the application. Rows come
 * from SQL through an Anorm row parser and leave as JSON through a case-class writer. The parser's
 * column order and the case-class field order must stay aligned. A separate reader decodes an
 * id/code pair from JSON.
 */
package model.searchAnalysis

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Only id, codeQualitometer and codePoint are mandatory. Every other field defaults to None, so
 * callers can build partial operations by name.
 */
case class Operation(id: Double, dateStart: Option[DateTime] = None, codeQualitometer: Double,
                     codePoint: Double, qualification: Option[Double] = None, status: Option[Double] = None, support: Option[Double] = None,
                     produceurCode: Option[Double] = None, sampleCode: Option[Double] = None, determinerCode: Option[Double] = None, comments: Option[String] = None,
                     length: Option[Double] = None, mediumWidth: Option[Double] = None, interpretation: Option[String] = None,
                     methodOfPrincipalConservation: Option[Double] = None, methodOfSecondConservation: Option[Double] = None,
                     wettedArea: Option[Double] = None, particularSituation: Option[Double] = None, biologicalProtocol: Option[Double] = None,
                     speed: Option[String] = None, shady: Option[Double] = None, continu: Option[String] = None,
                     resultComment: Option[String] = None, microSampling: Option[String] = None, seasonality: Option[Double] = None,
                     localisation: Option[String] = None, produceurContactCode: Option[Double] = None, sampleContactCode: Option[Double] = None,
                     determinerContactCode: Option[Double] = None, analyseMethod: Option[Int] = None, accredation: Option[String] = None,
                     authorizationBanking: Option[String] = None, campaignCode: Option[Double] = None, majDate: Option[DateTime] = None,
                     majLogin: Option[String] = None)

object Operation {

	/**
	 * With 35 fields this class is past the 22-field tuple limit, so the writer comes from Jsonx
	 * rather than the standard play-json macros. The DateTime fields rely on an implicit writer
	 * found in scope.
	 */
	implicit val operationWrites: Writes[Operation] = Jsonx.formatCaseClass[Operation]

	val parser: RowParser[Operation] = {
		// codeoperation, codequalitometre and codepoint are read as plain Double, so a null or
		// missing value in any of them fails the whole row. Every other column is read as an
		// Option and yields None on SQL NULL.
		get[Double]("codeoperation") ~
		get[Option[DateTime]]("datedebut") ~
		get[Double]("codequalitometre") ~
		get[Double]("codepoint") ~
		get[Option[Double]]("qualification") ~
		get[Option[Double]]("statut") ~
		get[Option[Double]]("supportbiologique") ~
		get[Option[Double]]("codeproducteur") ~
		get[Option[Double]]("codepreleveur") ~
		get[Option[Double]]("codedeterminateur") ~
		get[Option[String]]("commentaires") ~
		get[Option[Double]]("longeur") ~
		get[Option[Double]]("largeurmoyenne") ~
		get[Option[String]]("interpretation") ~
		get[Option[Double]]("modeconservationprincipal") ~
		get[Option[Double]]("modeconservationsecondaire") ~
		get[Option[Double]]("superficiemouillee") ~
		get[Option[Double]]("situationparticuliere") ~
		get[Option[Double]]("protocolebiologique") ~
		get[Option[String]]("vitesse") ~
		get[Option[Double]]("ombrag") ~
		get[Option[String]]("continu") ~
		get[Option[String]]("commentaireresultat") ~
		get[Option[String]]("microprelevement") ~
		get[Option[Double]]("saisonnalite") ~
		get[Option[String]]("localisation") ~
		get[Option[Double]]("contactproducteur") ~
		get[Option[Double]]("contactpreleveur") ~
		get[Option[Double]]("contactdeterminateur") ~
		get[Option[Int]]("methodeanalyse") ~
		get[Option[String]]("accreditation") ~
		get[Option[String]]("bancarisationautorise") ~
		get[Option[Double]]("codecampagne") ~
		get[Option[DateTime]]("datemaj") ~
		get[Option[String]]("loginmaj") map {
			// The ~ chain nests to the left, so the names here bind by position in the same order
			// as the get calls above. Many neighbours are Option[Double], so swapping two of them
			// still compiles but silently assigns values to the wrong fields.
			case id ~ dateStart ~ codeQualitometer ~ codePoint ~ qualification ~ status ~ support ~ produceurCode ~
				sampleCode ~ determinerCode ~ comments ~ length ~ mediumWidth ~ interpretation ~
				methodOfPrincipalConservation ~ methodOfSecondConservation ~ wettedArea ~ particularSituation ~
				biologicalProtocol ~ speed ~ shady ~ continu ~ resultComment ~ microSampling ~ seasonality ~
				localisation ~ produceurContactCode ~ sampleContactCode ~ determinerContactCode ~ analyseMethod  ~
				accredation ~ authorizationBanking ~ campaignCode ~ majDate ~ majLogin =>
				// Arguments are passed positionally in constructor order, which matches the
				// pattern order one to one.
				Operation(id, dateStart, codeQualitometer, codePoint, qualification, status, support, produceurCode,
					sampleCode, determinerCode, comments, length, mediumWidth, interpretation,	methodOfPrincipalConservation,
					methodOfSecondConservation, wettedArea, particularSituation, biologicalProtocol, speed, shady, continu,
					resultComment, microSampling, seasonality, localisation, produceurContactCode, sampleContactCode,
					determinerContactCode, analyseMethod, accredation, authorizationBanking, campaignCode, majDate, majLogin)
		}
	}

	/**
	 * Being implicit, this reader is picked up wherever a Reads[(Int, Double)] is needed in scope.
	 * For example, {"id": 3, "code": 12.5} gives (3, 12.5). A missing key, or an id such as 3.5
	 * that is not an integer, gives a JsError.
	 */
	implicit val operationReads: Reads[(Int, Double)] = (
		(JsPath \ "id").read[Int] and
			(JsPath \ "code").read[Double]
		).tupled
}
