/*
 * Turns an equipment record and twelve monthly figures into one row of strings ready for output,
 * and gives that row a JSON format. The secondary constructor does the work. It copies text fields
 * unchanged and passes numeric fields through formatThousandNullableDouble. It also rewrites the
 * decimal point of irrigatedAreaAll as a comma and works out the volume allowed outside the
 * low-water period. The companion's implicit Format then serialises the finished value.
 */
package domain.edition.agri.notif.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import util.StringUtil._

/**
 * Every field is an optional string, so a row holds text already formatted for output. Each field
 * defaults to None, so a row can be built with only some columns filled. The twelve month fields
 * follow calendar order from jan to dec.
 */
case class EditionNotifEquipment(numberUP: Option[String] = Option.empty,
                                 numberPP: Option[String] = Option.empty,
                                 namePP: Option[String] = Option.empty,
                                 sampleTypeAndNature: Option[String] = Option.empty,
                                 flowAllowed: Option[String] = Option.empty,
                                 irrigatedArea: Option[String] = Option.empty,
                                 irrigatedAreaAll: Option[String] = Option.empty,
                                 totalVolumeAllowed: Option[String] = Option.empty,
                                 totalVolumeAllowedEtiage: Option[String] = Option.empty,
                                 totalVolumeAllowedHorsEtiage: Option[String] = Option.empty,
                                 cityInstallation: Option[String] = Option.empty,
                                 parcelInstallation: Option[String] = Option.empty,
                                 resourceOrFlow: Option[String] = Option.empty,
                                 ariditySector: Option[String] = Option.empty,
                                 capacity: Option[String] = Option.empty,
                                 uge: Option[String] = Option.empty,
                                 subUge: Option[String] = Option.empty,
                                 usages: Option[String] = Option.empty,
                                 cultures: Option[String] = Option.empty,
                                 irrigationModes: Option[String] = Option.empty,
                                 tanksId: Option[String] = Option.empty,
                                 tanksType: Option[String] = Option.empty,
                                 sharedLabel: Option[String] = Option.empty,
                                 jan: Option[String] = Option.empty,
                                 feb: Option[String] = Option.empty,
                                 mars: Option[String] = Option.empty,
                                 apr: Option[String] = Option.empty,
                                 may: Option[String] = Option.empty,
                                 jun: Option[String] = Option.empty,
                                 jul: Option[String] = Option.empty,
                                 aug: Option[String] = Option.empty,
                                 sept: Option[String] = Option.empty,
                                 oct: Option[String] = Option.empty,
                                 nov: Option[String] = Option.empty,
                                 dec: Option[String] = Option.empty) {

  /**
   * Builds the row from a NotifEquipment and per-month values given as doubles. Each month goes
   * through the same formatting call as the numeric totals, so a None month is passed to
   * formatThousandNullableDouble rather than skipped here.
   */
  def this(equipment: NotifEquipment,
           jan: Option[Double],
           feb: Option[Double],
           mars: Option[Double],
           apr: Option[Double],
           may: Option[Double],
           jun: Option[Double],
           jul: Option[Double],
           aug: Option[Double],
           sept: Option[Double],
           oct: Option[Double],
           nov: Option[Double],
           dec: Option[Double]) = {
    // Arguments are positional and must match the primary constructor's order exactly; a swap
    // would still compile because every parameter is Option[String]. irrigatedAreaAll always ends
    // up Some: None gives Some(""), and "12.5" gives Some("12,5"). The outside-low-water value is
    // Some("") when the low-water volume is absent. Otherwise a missing total counts as 0, so a
    // total of 1000 and a low-water volume of 400 give 600 before formatting.
    this(
      equipment.numberUP, equipment.numberPP, equipment.namePP, equipment.sampleTypeAndNature,
      formatThousandNullableDouble(equipment.flowAllowed, true),
      formatThousandNullableDouble(equipment.irrigatedArea, true),
      Some(equipment.irrigatedAreaAll.getOrElse("").replace(".", ",")),
      formatThousandNullableDouble(equipment.totalVolumeAllowed),
      formatThousandNullableDouble(equipment.totalVolumeAllowedEtiage),
      // volume outside the low-water period: total minus the low-water volume
      if (equipment.totalVolumeAllowedEtiage.isEmpty) Some("") else formatThousandNullableDouble(
        Some(equipment.totalVolumeAllowed.getOrElse(0d) - equipment.totalVolumeAllowedEtiage.getOrElse(0d))
      ),
      equipment.cityInstallation, equipment.parcelInstallation, equipment.resourceOrFlow, equipment.ariditySector,
      formatThousandNullableDouble(equipment.capacity), equipment.uge, equipment.subUge, equipment.usages,
      equipment.cultures, equipment.irrigationModes, equipment.tanksId, equipment.tanksType, equipment.sharedLabel,
      formatThousandNullableDouble(jan), formatThousandNullableDouble(feb), formatThousandNullableDouble(mars),
      formatThousandNullableDouble(apr), formatThousandNullableDouble(may), formatThousandNullableDouble(jun),
      formatThousandNullableDouble(jul), formatThousandNullableDouble(aug), formatThousandNullableDouble(sept),
      formatThousandNullableDouble(oct), formatThousandNullableDouble(nov), formatThousandNullableDouble(dec)
    )
  }
}

/**
 * Companion that holds only the implicit JSON format, so it is found wherever the case class is
 * serialised.
 */
object EditionNotifEquipment {
  /**
   * Built with Jsonx because the class has more than 22 fields. The imported Encoders.encoder
   * implicit is in scope for this macro call.
   */
  implicit val format: Format[EditionNotifEquipment] = Jsonx.formatCaseClass[EditionNotifEquipment]
}
