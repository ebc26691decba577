/*
 * Turns one provisional installation usage into a row for an agricultural declaration edition,
 * taking its name from the referential usage list. The companion's implicit format reads and
 * writes the row as JSON.
 */
package domain.edition.agri.declaration.samplingPoint.useFull

import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisionalWithLinks
import fr.aquasys.daeau.referentials.agri.itf.AgriculturalUseDao
import util.StringUtil
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class EditionVariousUse(
  idUsage: Option[Long] = None,
  usageName : Option[String] = None,
  usagePeriod : Option[String] = None,
  requestedVolume : Option[String] = None,
  requestedVolumeDb: Option[Double] = None
) {
  /**
   * Needs an implicit AgriculturalUseDao, and each call loads the whole referential list to search
   * it by usage id.
   */
  def this(usageProvisionalDao: InstallationUsageProvisionalWithLinks, periodes: String)(implicit usageDao: AgriculturalUseDao) =
    this(
      usageProvisionalDao.idProvisionalUsage,
      usageDao.getAll.find(_.idUsage == usageProvisionalDao.idUsage).get.description,
      Some(periodes),
      StringUtil.formatThousandNullableDouble(usageProvisionalDao.requestedYearVolume),
      usageProvisionalDao.requestedYearVolume
    )
}

object EditionVariousUse {
  /**
   * Play JSON reads and writes each field under its own name.
   */
  implicit val format = Jsonx.formatCaseClass[EditionVariousUse]
}
