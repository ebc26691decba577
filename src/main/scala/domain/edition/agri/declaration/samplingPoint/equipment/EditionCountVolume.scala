/*
 * Carries one volume period as display text (two dates and a formatted volume) plus the raw
 * volume, built from a chronicle and serialized to JSON through a derived Play format.
 */
package domain.edition.agri.declaration.samplingPoint.equipment

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import play.api.libs.json.Format
import util.StringUtil

case class EditionCountVolume (
  volumeStartDate : Option[String],
  volumeEndDate : Option[String],
  requestedVolume : Option[String],
  requestedVolumeDb : Option[Double]) {

  /**
   * Dates become "dd/MM/YYYY" strings; the chronicle value fills both the text and numeric volume
   * fields, so either stays None together when absent.
   */
  def this(chronicle: MaterielChronicle) {
    this(
      chronicle.measureDate.map(_.toString("dd/MM/YYYY")),
      chronicle.endDate.map(_.toString("dd/MM/YYYY")),
      StringUtil.formatThousandNullableDouble(chronicle.value),
      chronicle.value
    )
  }
}

object EditionCountVolume {
  /**
   * Derived from the case class fields, so renaming a field changes its JSON key.
   */
  implicit val format: Format[EditionCountVolume] = Jsonx.formatCaseClass[EditionCountVolume]
}
