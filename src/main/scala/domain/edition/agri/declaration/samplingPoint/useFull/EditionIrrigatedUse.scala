/*
 * Builds a print-ready view of one irrigated use from a provisional installation usage, turning
 * stored codes into labels through three DAOs and numbers into text, and gives it a JSON format.
 * The secondary constructor is the path that fills the fields from a usage. The primary
 * constructor takes values that are already formatted, each defaulting to None.
 */
package domain.edition.agri.declaration.samplingPoint.useFull

import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisionalWithLinks
import fr.aquasys.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.aquasys.daeau.referentials.cultures.itf.CulturesDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.StringUtil._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import util.EditionUtil

case class EditionIrrigatedUse(
                                idUsage: Option[Long] = None,
                                cultureName: Option[String] = None,
                                irrigatedArea: Option[String] = None,
                                rotationsNumber: Option[Int] = None,
                                irrigationMode: Option[String] = None,
                                landType: Option[String] = None,
                                depthLand: Option[String] = None,
                                usagePoint: Option[String] = None,
                                requestedVolume: Option[String] = None,
                                requestedVolumeDb: Option[Double] = None
                              ) {

  def this(usage: InstallationUsageProvisionalWithLinks)(implicit sandreCodeDao: SandreCodeDao, culturesDao: CulturesDao,
                                                         typeIrrigationDao: TypeIrrigationDao) =
    this(
      idUsage = Some(usage.idUsage),
      cultureName = culturesDao.get(usage.idCulture.map(_.toInt).getOrElse(-1)).map(_.name).getOrElse(Some("")),
      // Decimal comma, without a trailing ",0"
      irrigatedArea = usage.area.map(usage => usage.toString.replace('.', ',') match {
        // For example, 12.0 becomes "12,0" and then "12", while 12.5 stays "12,5".
        case number if number.endsWith(",0") => number.replace(",0", "")
        case number => number
      }),
      rotationsNumber = usage.nbRotation,
      irrigationMode = EditionUtil.getIrrigationModeLabel(typeIrrigationDao.getAll, usage.irrigationMode),
      landType = Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.TYPES_SOLS", usage.groundType.map(_.toInt).getOrElse(5)))),
      depthLand = Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.PROFONDEUR_SOLS", usage.groundDepth.map(_.toInt).getOrElse(-1)))),
      usagePoint = Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.TYPES", usage.requestPrelevement.map(_.toInt).getOrElse(-1)))),
      requestedVolume = formatThousandNullableDouble(usage.requestedYearVolume),
      requestedVolumeDb = usage.requestedYearVolume
    )
}

object EditionIrrigatedUse {
  implicit val format: Format[EditionIrrigatedUse] = Jsonx.formatCaseClass[EditionIrrigatedUse]
}
