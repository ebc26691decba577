/*
 * Holds one index reading of a counting device, built from a materiel chronicle; it keeps the raw
 * date and value next to display strings, and a companion JSON format serialises it.
 */
package domain.edition.agri.declaration.samplingPoint.countingEquipment

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format
import util.StringUtil

case class EditionCountIndex(idMat: Long, indexDate: Option[String],
                             indexCountDb: Option[Double], indexCount: Option[String], date: Option[DateTime]) {

  /**
   * A missing measure date leaves both indexDate and date as None, and the raw value is kept in
   * indexCountDb beside its thousand-formatted text.
   */
  def this(chronicle: MaterielChronicle) = this(
    idMat = chronicle.idMat,
    indexDate = chronicle.measureDate.map(_.toString("dd/MM/YYYY")),
    indexCount = StringUtil.formatThousandNullableDouble(chronicle.value),
    indexCountDb = chronicle.value,
    date = chronicle.measureDate
  )


}

object EditionCountIndex {
  /**
   * Derived by the Jsonx macro from the case class fields.
   */
  implicit val format: Format[EditionCountIndex] = Jsonx.formatCaseClass[EditionCountIndex]
}
