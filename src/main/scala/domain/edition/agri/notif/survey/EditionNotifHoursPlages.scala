package domain.edition.agri.notif.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * One range of hours of the water turns, as printed: "8h-12h | 14h-18h".
 */
case class EditionNotifHoursPlages(hours: Option[String] = None)

object EditionNotifHoursPlages {
  implicit val format: Format[EditionNotifHoursPlages] = Jsonx.formatCaseClass[EditionNotifHoursPlages]
}
