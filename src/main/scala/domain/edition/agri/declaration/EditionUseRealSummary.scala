package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The summary of the real usages of a synthesis: how many usages and points, the volume that the counters' indexes give
 * and the estimated volume, both printed with thousand separators.
 */
case class EditionUseRealSummary(nbUsages: Option[Int] = None,
                                 nbPoints: Option[Int] = None,
                                 totalVolumeIndex: Option[String] = None,
                                 totalVolumeEstimated: Option[String] = None)

object EditionUseRealSummary {
  implicit val format: Format[EditionUseRealSummary] = Jsonx.formatCaseClass[EditionUseRealSummary]
}
