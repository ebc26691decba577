package domain.edition.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.notif.{EditionLetter, EditionNotifSurvey}
import play.api.libs.json.Format

/**
 * The notification of an exploitation for a survey: the letter and the tables of the survey (points, volumes, pumps and
 * counters, water turns).
 */
case class EditionNotif(letter: Option[EditionLetter] = None,
                        survey: Option[EditionNotifSurvey] = None)

object EditionNotif {
  implicit val format: Format[EditionNotif] = Jsonx.formatCaseClass[EditionNotif]
}
