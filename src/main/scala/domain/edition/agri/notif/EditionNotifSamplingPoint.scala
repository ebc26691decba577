/*
 * Holds a sampling point's data in display form for a notification edition, built from a
 * NotifSamplingPoint and turned into JSON through the companion's format. Text fields default to
 * Some(""), and depthWork defaults to None. The auxiliary constructor copies every field unchanged
 * except tank capacity.
 */
package domain.edition.agri.notif

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import util.StringUtil

import scala.util.Try

case class EditionNotifSamplingPoint(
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
) {
  def this(point: NotifSamplingPoint) =
    this(
      codeInstallation = point.codeInstallation,
      nameInstallation = point.nameInstallation,
      cityInstallation = point.cityInstallation,
      cadastreInstallation = point.cadastreInstallation,
      sampleTypeAndNature = point.sampleTypeAndNature,
      watershedInstallation = point.watershedInstallation,
      depthWork = point.depthWork,
      ugInstallation = point.ugInstallation,
      statusUse = point.statusUse,
      tanksId = point.tanksId,
      tanksType = point.tanksType,
      // each " / "-separated capacity is reformatted with thousand separators
      tanksCapacity = if (point.tanksCapacity.isDefined) {
        Some(point.tanksCapacity.get.split(" / ").map(c => Try(c.toDouble).toOption.map(d => StringUtil.formatThousandNullableDouble(Some(d)).getOrElse("")).getOrElse(c)).mkString(" / "))
      } else Some(""),
      sharedLabel = point.sharedLabel
    )
}

object EditionNotifSamplingPoint {
  /**
   * The Jsonx macro derives the format from the constructor fields, so renaming a field changes
   * its JSON key.
   */
  implicit val format: Format[EditionNotifSamplingPoint] = Jsonx.formatCaseClass[EditionNotifSamplingPoint]
}
