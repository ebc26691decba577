/*
 * Holds the parameters of an evolution export request (export type, criteria, date range, optional
 * comparison range and filters) and gives them a JSON format for reading and writing.
 */
package catchment.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * startDate and endDate are required; the comparison dates, departments, watermass and flag fields
 * are Options that may be absent.
 */
case class ExportEvolutionParam(exportType: String, usedCriteria : Int,
                                additionalParameters: Option[Seq[String]], useOnlyMainPoint: Option[Boolean],
                                startDate: DateTime, endDate: DateTime, compareStartDate: Option[DateTime],
                                compareEndDate: Option[DateTime], departments: Option[Seq[String]],
                                watermass: Option[Seq[String]], useActiveSDAGE: Option[Boolean])

object ExportEvolutionParam {
  /**
   * Jsonx.formatCaseClass derives both reading and writing for all eleven fields.
   */
  implicit val format: Format[ExportEvolutionParam] = Jsonx.formatCaseClass[ExportEvolutionParam]
}
