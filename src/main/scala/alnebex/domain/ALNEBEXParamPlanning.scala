package alnebex.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.campaign.domain.StationCodification
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * Planning for ALNEBEX
  * @param campaignId Campaign ID
  * @param requestName Request Name to be chosen
  * @param exportPath Default export path directory
  * @param sender Identifier of the file's sender
  * @param receiver Identifier of the file's receiver
  * @param startDate Start Date of the planning period to select data to export
  * @param endDate End Date of the planning period to select data to export
  * @param codifications Codification to considered for the export
  */
case class ALNEBEXParamPlanning(campaignId: Int,  requestName: String, exportPath: Option[String], sender: Int, receiver: Int,
                                startDate: DateTime, endDate: DateTime, codifications: Seq[StationCodification])

object ALNEBEXParamPlanning{
  /**
   * JSON keys are the field names as written, so renaming a field breaks existing payloads. The
   * imported datetimeFormat must stay in scope, as it serializes startDate and endDate.
   */
  implicit val format: Format[ALNEBEXParamPlanning] = Jsonx.formatCaseClass[ALNEBEXParamPlanning]

}
