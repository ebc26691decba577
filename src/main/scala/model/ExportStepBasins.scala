/*
 * Holds one exported row of 24 optional values and converts it both to and from JSON and from SQL
 * result rows. The Anorm parser reads the columns of a query row by position and builds the case
 * class. The JSON format writes and reads the same fields under their field names.
 */
package model

import play.api.libs.json.Format
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class ExportStepBasins (
  siret: Option[String],
  internalReferences: Option[String],
  name: Option[String],
  cityCode: Option[String],
  city: Option[String],
  x: Option[Double],
  y: Option[Double],
  projection: Option[String],
  status: Option[String],
  icpe: Option[Boolean],
  dischargeAgreement: Option[Boolean],
  categoryActivity: Option[String],
  activityCode: Option[String],
  activityLibelle: Option[String],
  activityCode2: Option[String],
  activityLibelle2: Option[String],
  activityCode3: Option[String],
  activityLibelle3: Option[String],
  activityCode4: Option[String],
  activityLibelle4: Option[String],
  staff: Option[Int],
  effectiveTranche: Option[Int],
  basinId: Option[String],
  basinName: Option[String])

object ExportStepBasins{
    /**
     * The format is derived by Jsonx from the case class, which has 24 fields, so JSON keys match
     * the field names.
     */
    implicit val format: Format[ExportStepBasins] = Jsonx.formatCaseClass[ExportStepBasins]
    implicit val parser: RowParser[ExportStepBasins] = {
    // Columns are read by 1-based position, not by name, so the query's select order must match
    // the field order: column 1 becomes siret and column 24 becomes basinName. Each column is read
    // as an Option, so SQL NULL becomes None.
    get[Option[String]](1) ~
    get[Option[String]](2) ~
    get[Option[String]](3) ~
    get[Option[String]](4) ~
    get[Option[String]](5) ~
    get[Option[Double]](6) ~
    get[Option[Double]](7) ~
    get[Option[String]](8) ~
    get[Option[String]](9) ~
    get[Option[Boolean]](10) ~
    get[Option[Boolean]](11) ~
    get[Option[String]](12) ~
    get[Option[String]](13) ~
    get[Option[String]](14) ~
    get[Option[String]](15) ~
    get[Option[String]](16) ~
    get[Option[String]](17) ~
    get[Option[String]](18) ~
    get[Option[String]](19) ~
    get[Option[String]](20) ~ 
    get[Option[Int]](21) ~
    get[Option[Int]](22) ~
    get[Option[String]](23) ~
    get[Option[String]](24) map {
      // The bound names follow the `~` chain in order and are passed to the constructor
      // positionally.
      case siret~internalReferences~name~stepBasinCityCode~stepBasinCity~x~y~projection~status~icpe~dischargeAgreement~categoryActivity~
      activityCode~activityLibelle~activityCode2~activityLibelle2~activityCode3~activityLibelle3~activityCode4~activityLibelle4~
      staff~effectiveTranche~basinId~basinName  => ExportStepBasins(
        siret, internalReferences, name, stepBasinCityCode, stepBasinCity, x, y, projection, status, icpe, dischargeAgreement, categoryActivity,
        activityCode, activityLibelle, activityCode2, activityLibelle2, activityCode3, activityLibelle3, activityCode4, activityLibelle4,
        staff, effectiveTranche, basinId, basinName )
    }
  }
}
