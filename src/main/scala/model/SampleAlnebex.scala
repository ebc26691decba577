/*
 * Maps one SQL result row from Anorm into a sample record, and lets Play JSON write that record
 * out. The parser fills every field except the two contributor objects, which stay None until a
 * caller sets them with copy.
 */
package model

import anorm.SqlParser.{double, get}
import anorm.~
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/**
 * startDate and startHour are vars, so they can be reassigned after construction. The
 * accreditation default of Some("1") applies only when the class is built directly: the parser
 * always passes the column value, so a null column gives None.
 */
case class SampleAlnebex (
  id: Double,
  qualitometer: Double,
  var startDate: DateTime,
  var startHour: Option[DateTime],
  comment: Option[String] = None,
  producer: Option[Double] = None,
  producerRef: Option[String] = None,
  support: Option[String] = None,
  operation: Double,
  piezometerLevel: Option[String] = None,
  representativeness: Option[Int] = None,
  operator: Option[String] = None,
  startDepth: Option[Int] = None,
  endDepth: Option[Int] = None,
  codemethodefractionprincipal: Option[String] = None,
  zoneverticale: Option[String] = None,
  accreditation: Option[String] = Some("1"),
  codeLaboPrincipal: Option[Double] = None,
  codeProducteurPrincipal: Option[Double] = None,
  LaboPrincipal: Option[ContributorALNEBEX] = None,
  ProducteurPrincipal: Option[ContributorALNEBEX] = None,
  sampler: Option[Double] = None
)

object SampleAlnebex {
  /**
   * The four non-Option columns (numprelevement, codequalitometre, datedebut, codeoperation) must
   * be present and non-null, or parsing the row fails.
   */
  val parser =
    double("numprelevement") ~
      double("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[String]]("commentaire") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[String]]("referenceproducteurprincipal") ~
      get[Option[String]]("codesupportprincipal") ~
      get[Double]("codeoperation") ~
      get[Option[String]]("niveaupiezoavantprelevement") ~
      get[Option[Int]]("representativite") ~
      get[Option[String]]("operateur") ~
      get[Option[Int]]("profdebut") ~
      get[Option[Int]]("proffin") ~
      get[Option[String]]("codemethodefractionprincipal") ~
      get[Option[String]]("zoneverticale") ~
      get[Option[String]]("accreditation") ~
      get[Option[Double]]("codelaboprincipal") ~
      get[Option[Double]]("codeProducteurPrincipal") ~
      get[Option[Double]]("codepreleveur") map {
      // Bindings are positional and must follow the ~ chain exactly. Several neighbours share a
      // type, such as the Option[String] pair codemethodefractionprincipal and zoneverticale, so a
      // swap would still compile and silently mix up values.
      case id ~ qualitometer ~ startDate ~ startHour ~ comment ~
        producer ~ producerRef ~ support ~ operation ~ piezometerLevel ~
        representativeness ~ operator ~ startDepth ~ endDepth ~
        codemethodefractionprincipal ~ zoneverticale ~ accreditation ~
        codeLaboPrincipal ~ codeProducteurPrincipal ~ sampler =>
          // The two None arguments fill LaboPrincipal and ProducteurPrincipal, which no column
          // here supplies.
          SampleAlnebex(id, qualitometer, startDate, startHour, comment, producer,
            producerRef, support, operation, piezometerLevel, representativeness, operator,
            startDepth, endDepth, codemethodefractionprincipal, zoneverticale,
            accreditation, codeLaboPrincipal, codeProducteurPrincipal, None, None, sampler)
    }

  /**
   * Json.writes needs implicit Writes for DateTime and ContributorALNEBEX in scope. None fields
   * are left out of the JSON.
   */
  implicit val sampleAlnebexWrites: Writes[SampleAlnebex] = Json.writes[SampleAlnebex]
}
