/*
 * Holds one survey's data for a notification edition and gives it a Play JSON Format, so that
 * instances can be read from and written to JSON. The link lists nest records from the survey
 * package.
 */
package domain.edition.agri.notif

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.notif.survey._
import play.api.libs.json.Format

/**
 * Only year and authorizationDate lack defaults, so every constructor call must pass them, even as
 * None.
 */
case class EditionNotifSurvey(
                               arrestTitle: Option[String] = None,
                               lowWaterDate: Option[String] = None,
                               irrigator: Option[String] = None,
                               year: Option[Int],
                               authorizationDate: Option[String],
                               link_installations: Option[Seq[EditionNotifSamplingPoint]] = None,
                               link_equipments: Option[Seq[EditionNotifEquipment]] = None,
                               link_repartition: Option[Seq[EditionNotifRepartition]] = None,
                               link_waterTurns: Option[Seq[EditionNotifWaterTurns]] = None,
                               link_hoursPlages: Option[Seq[EditionNotifHoursPlages]] = None
                             )

object EditionNotifSurvey {
  /**
   * Implicit so that Play JSON finds it wherever this type needs a Format. The Jsonx macro derives
   * it from the case class fields.
   */
  implicit val format: Format[EditionNotifSurvey] = Jsonx.formatCaseClass[EditionNotifSurvey]
}
