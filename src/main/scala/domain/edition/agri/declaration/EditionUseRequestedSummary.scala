package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The summary of the requested usages of a synthesis: how many usages and points, and the requested volume printed with
 * thousand separators.
 */
case class EditionUseRequestedSummary(nbUsages: Option[Int] = None,
                                      nbPoints: Option[Int] = None,
                                      requestedVolume: Option[String] = None)

object EditionUseRequestedSummary {
  implicit val format: Format[EditionUseRequestedSummary] = Jsonx.formatCaseClass[EditionUseRequestedSummary]
}
