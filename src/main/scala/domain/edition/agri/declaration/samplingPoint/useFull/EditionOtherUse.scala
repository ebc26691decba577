/*
 * Holds one provisional usage row, built from an installation usage record and a period string,
 * with the requested volume kept both as formatted text and as the raw number; the companion
 * supplies its JSON format.
 */
package domain.edition.agri.declaration.samplingPoint.useFull

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisionalWithLinks
import fr.aquasys.daeau.referentials.agri.itf.AgriculturalUseDao
import play.api.libs.json.Format
import util.StringUtil

case class EditionOtherUse(
  idUsage: Option[Long] = None,
  usageName: Option[String] = None,
  usagePeriod: Option[String] = None,
  requestedVolume: Option[String] = None,
  requestedVolumeDb: Option[Double] = None
) {
  /**
   * The usage name comes from scanning every agricultural use for a matching idUsage; with no
   * match, .get throws NoSuchElementException.
   */
  def this(usageProvisionalDao : InstallationUsageProvisionalWithLinks, periodes : String)(implicit usageDao : AgriculturalUseDao) = {
    this(
      usageProvisionalDao.idProvisionalUsage,
      usageDao.getAll.find(
        _.idUsage == usageProvisionalDao.idUsage).get.description,
      Some(periodes),
      StringUtil.formatThousandNullableDouble(usageProvisionalDao.requestedYearVolume),
      usageProvisionalDao.requestedYearVolume
    )
  }
}

object EditionOtherUse {
  /**
   * Derives reads and writes from the five case-class fields.
   */
  implicit val format: Format[EditionOtherUse] = Jsonx.formatCaseClass[EditionOtherUse]
}
