/*
 * Gathers the header data for an ALNEBEX export from the request parameters, a campaign, sender
 * and receiver contributors, stations, parameters, supports and an optional parameter selection.
 * create passes most inputs through unchanged and derives only the file name, request type and
 * parameter group fields.
 */
package alnebex.domain

import fr.aquasys.daeau.campaign.domain.CampaignALNEBEX
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.quality.model.ParameterSelection
import fr.aquasys.daeau.referentials.parameter.domain.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.domain.SupportALNEBEX
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

case class ALNEBEXData(fileName: String, startDate: DateTime, endDate: DateTime, requestType: String,
                       sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
                       stations: Seq[QualitometerALNEBEX], parameters: Seq[ParameterALNEBEX],
                       supports: Seq[SupportALNEBEX], parameterGroupeName: String, parameterGroupeCode: String)

object ALNEBEXData {
  def create(
      alnebexParam: ALNEBEXParam, campaign: CampaignALNEBEX, sender: ContributorALNEBEX,
      receiver: ContributorALNEBEX, stations: Seq[QualitometerALNEBEX], parameters: Seq[ParameterALNEBEX],
      supports: Seq[SupportALNEBEX], selection: Option[ParameterSelection]) : ALNEBEXData = {
    // The file name joins requestName, idC and the current time to the second, so equal requests
    // made within one second get the same name. requestType falls back to "0" when the campaign
    // has none. Group name and code come from the selection if present, else both become
    // requestName.
    ALNEBEXData(
      fileName = s"${alnebexParam.requestName}_${alnebexParam.idC}_${
        DateTimeFormat.forPattern("YYYYMMddHHmmss").print(DateTime.now())
      }", startDate = alnebexParam.startDate, endDate = alnebexParam.endDate,
      requestType = campaign.requestType.getOrElse("0"),
      sender, receiver, stations, parameters, supports,
      parameterGroupeName = if (selection.isDefined) selection.get.name else alnebexParam.requestName,
      parameterGroupeCode = if (selection.isDefined) selection.get.code else alnebexParam.requestName
    )
  }
}
