package controllers.exportTmp.STEPFlow.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * STEPFlow filter
  *
  * @param idInstallation installation id
  * @param codeInstallation installation code
  * @param codeSelection selection code
  * @param startDate filter start date
  * @param endDate filter end date
  */
case class STEPFlowFilter(idInstallation: Int, codeInstallation: String, codeSelection: Option[String],
                          startDate: Option[DateTime], endDate: Option[DateTime])

/**
 * The JSON format is derived from the case class fields, so renaming a field changes the expected
 * JSON key.
 */
object STEPFlowFilter { implicit val format: Format[STEPFlowFilter] = Jsonx.formatCaseClass[STEPFlowFilter] }
