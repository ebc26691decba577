/*
 * Models one notification sampling point with thirteen optional fields. It also provides an
 * implicit JSON format and an Anorm row parser that builds the point from result columns by
 * position.
 */
package domain.edition.agri.notif

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json._

/**
 * Text fields default to Some(""), so an instance built without them holds empty strings; only
 * depthWork defaults to None.
 */
case class NotifSamplingPoint(
  codeInstallation: Option[String] = Some(""),
  nameInstallation: Option[String] = Some(""),
  cityInstallation: Option[String] = Some(""),
  cadastreInstallation: Option[String] = Some(""),
  sampleTypeAndNature: Option[String] = Some(""),
  watershedInstallation: Option[String] = Some(""),
  depthWork: Option[Double] = None,
  ugInstallation: Option[String] = Some(""),
  statusUse: Option[String] = Some(""),
  tanksId: Option[String] = Some(""),
  tanksType: Option[String] = Some(""),
  tanksCapacity: Option[String] = Some(""),
  sharedLabel: Option[String] = Some("")
)
object NotifSamplingPoint {
  /**
   * Derived JSON format whose keys follow the field names.
   */
  implicit val format: Format[NotifSamplingPoint] = Jsonx.formatCaseClass[NotifSamplingPoint]
  implicit val parser: RowParser[NotifSamplingPoint] = {
    // Reads columns 1 to 13 by position, not by name, so the query must select them in field
    // order, with column 7 holding the Double for depthWork.
    get[Option[String]](1) ~
    get[Option[String]](2) ~
    get[Option[String]](3) ~
    get[Option[String]](4) ~
    get[Option[String]](5) ~
    get[Option[String]](6) ~
    get[Option[Double]](7) ~
    get[Option[String]](8) ~
    get[Option[String]](9) ~
    get[Option[String]](10) ~
    get[Option[String]](11) ~
    get[Option[String]](12) ~
    get[Option[String]](13) map {
      // A SQL NULL in any column yields None here, not the Some("") default.
      case codeInstallation~nameInstallation~cityInstallation~cadastreInstallation~sampleTypeAndNature~watershedInstallation~depthWork~ugInstallation~statusUse~tanksId~tanksType~tanksCapacity~sharedLabel => NotifSamplingPoint(codeInstallation, nameInstallation, cityInstallation, cadastreInstallation, sampleTypeAndNature, watershedInstallation, depthWork, ugInstallation, statusUse, tanksId, tanksType, tanksCapacity, sharedLabel)
    }
  }
}
