// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.campaign.domain

import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.referentials.parameter.domain.{ParameterALNEBEX, Selection}
import fr.aquasys.daeau.referentials.support.domain.SupportALNEBEX
import org.joda.time.DateTime

/** One planned period of a campaign: its stations, the parameters and supports to sample, and the parameter selection if any. */
case class CampaignPlanALNEBEX(startDate: DateTime, endDate: DateTime, stationsPlan: Seq[QualitometerALNEBEX],
                               parametersPlan: Seq[ParameterALNEBEX], supports: Seq[SupportALNEBEX], selection: Option[Selection])
