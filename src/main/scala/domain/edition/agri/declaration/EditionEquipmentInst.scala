package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment}
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import play.api.libs.json.Format
import util.StringUtil

/**
 * A row of the declaration's table: a point with a pump (or the numbers of all its pumps) and a counter, the volumes
 * authorised on the point for the year, its antifreeze volume, and the ground types to choose from. Volumes are printed
 * with thousand separators, flow and area with up to two decimals.
 */
case class EditionEquipmentInst(codeInstallation: Option[String] = None,
                                nameInstallation: Option[String] = None,
                                cityInstallation: Option[String] = None,
                                cadastreInstallation: Option[String] = None,
                                localityInstallation: Option[String] = None,
                                numberEquipment: Option[String] = None,
                                numberCountingEquipment: Option[String] = None,
                                serialNumberCountingEquipment: Option[String] = None,
                                readingCoeffCountingEquipment: Option[String] = None,
                                authorizedFlow: Option[String] = None,
                                irrigatedArea: Option[String] = None,
                                authorizedVolume: Option[String] = None,
                                authorizedLowWaterVolume: Option[String] = None,
                                descriptionVolume: Option[String] = None,
                                antifreezeVolume: Option[String] = None,
                                year: Option[Int] = None,
                                link_groundTypes: Option[Seq[SandreCode]] = None) {

  /**
   * A point with the given pump numbers and no counter.
   */
  def this(installation: EditionSamplingPoint, numberEquipment: Option[String], volume: Option[EditionEmptyVolume],
           groundTypes: Seq[SandreCode], year: Option[Int], volumeAntifreeze: Option[Double]) = this(
    installation.codeInstallation, installation.nameInstallation, installation.cityInstallation,
    installation.cadastreInstallation, installation.localityInstallation, numberEquipment, None, None, None,
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.authorizedFlow), true),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.surface), true),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.authorizedVolume)),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.authorizedLowWaterVolume)),
    volume.flatMap(_.description), StringUtil.formatThousandNullableDouble(volumeAntifreeze), year, Some(groundTypes)
  )

  /**
   * A point with one of its pumps and the counter on it.
   */
  def this(installation: EditionSamplingPoint, pump: EditionEquipment, counter: Option[EditionCountingEquipment],
           volume: Option[EditionEmptyVolume], groundTypes: Seq[SandreCode], year: Option[Int], volumeAntifreeze: Option[Double]) = this(
    installation.codeInstallation, installation.nameInstallation, installation.cityInstallation,
    installation.cadastreInstallation, installation.localityInstallation, pump.numberEquipment,
    counter.flatMap(_.numberCountingEquipment), counter.flatMap(_.serialNumberCountingEquipment),
    counter.flatMap(_.readingCoeffCountingEquipment),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.authorizedFlow), true),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.surface), true),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.authorizedVolume)),
    StringUtil.formatThousandNullableDouble(volume.flatMap(_.authorizedLowWaterVolume)),
    volume.flatMap(_.description), StringUtil.formatThousandNullableDouble(volumeAntifreeze), year, Some(groundTypes)
  )
}

object EditionEquipmentInst {
  implicit val format: Format[EditionEquipmentInst] = Jsonx.formatCaseClass[EditionEquipmentInst]
}
