/*
 * Carries one water-turn survey record of fourteen optional text fields between SQL rows and JSON.
 * The companion's Anorm parser builds it from result columns one through fourteen by position, and
 * its play-json Format, derived by Jsonx, reads and writes it, so a parsed query row can be
 * serialized directly.
 */
package domain.edition.agri.notif.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import anorm.RowParser
import play.api.libs.json.Format

/**
 * Defaults apply only when the class is built in code, since the row parser passes all fourteen
 * values explicitly; ugInstallation alone defaults to Some("") rather than None.
 */
case class EditionNotifWaterTurns(
    numberPP: Option[String] = None,
    numberUP: Option[String] = None,
    ariditySector: Option[String] = None,
    cityInstallation: Option[String] = None,
    parcelInstallation: Option[String] = None,
    ugInstallation: Option[String] = Some(""),
    mondayLevel: Option[String] = None,
    tuesdayLevel: Option[String] = None,
    wednesdayLevel: Option[String] = None,
    thursdayLevel: Option[String] = None,
    fridayLevel: Option[String] = None,
    saturdayLevel: Option[String] = None,
    sundayLevel: Option[String] = None,
    comment: Option[String] = None
)

object EditionNotifWaterTurns {
    /**
     * Jsonx derives the Format from the case class fields, so the field names become the JSON
     * keys.
     */
    implicit val format: Format[EditionNotifWaterTurns] = Jsonx.formatCaseClass[EditionNotifWaterTurns]
    implicit val parser: RowParser[EditionNotifWaterTurns] = {
        // Anorm column indexes start at 1 and are read by position, so the query's select list
        // must give these fourteen columns in field order; a NULL column yields None.
        get[Option[String]](1) ~
            get[Option[String]](2) ~
            get[Option[String]](3) ~
            get[Option[String]](4) ~
            get[Option[String]](5) ~
            get[Option[String]](6) ~
            get[Option[String]](7) ~
            get[Option[String]](8) ~
            get[Option[String]](9) ~
            get[Option[String]](10) ~
            get[Option[String]](11) ~
            get[Option[String]](12) ~
            get[Option[String]](13) ~
            get[Option[String]](14) map {
            case numberPP ~
                    numberUP ~
                    ariditySector ~
                    cityInstallation ~
                    parcelInstallation ~
                    ugInstallation ~
                    mondayLevel ~
                    tuesdayLevel ~
                    wednesdayLevel ~
                    thursdayLevel ~
                    fridayLevel ~
                    saturdayLevel ~
                    sundayLevel ~
                    comment => EditionNotifWaterTurns(
                numberPP,
                numberUP,
                ariditySector,
                cityInstallation,
                parcelInstallation,
                ugInstallation,
                mondayLevel,
                tuesdayLevel,
                wednesdayLevel,
                thursdayLevel,
                fridayLevel,
                saturdayLevel,
                sundayLevel,
                comment)
        }
    }

}
