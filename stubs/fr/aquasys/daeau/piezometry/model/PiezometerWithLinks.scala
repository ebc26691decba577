// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.model

import fr.aquasys.daeau.station.links.accessibility.Accessibility
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.aquifer.AquiferLink
import fr.aquasys.daeau.station.links.arrangements.Arrangement
import fr.aquasys.daeau.station.links.casings.Casing
import fr.aquasys.daeau.station.links.contact.ContactLink
import fr.aquasys.daeau.station.links.contributor.ContributorLink
import fr.aquasys.daeau.station.links.geo.GeoData
import fr.aquasys.daeau.station.links.hydroEntity.HydroEntityLink
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.lithology.LithologyLink
import fr.aquasys.daeau.station.links.locations.Location
import fr.aquasys.daeau.station.links.measureMethod.MeasureMethod
import fr.aquasys.daeau.station.links.networks.NetworkLink
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.WatermassLink
import fr.aquasys.daeau.station.links.work.Work
import org.joda.time.DateTime

/** A piezometer with its links to the referentials and the works. */
case class PiezometerWithLinks(id: Option[Int], code: Option[String], name: Option[String], nature: Option[Int], stateCode: Option[Double],
                               creation: Option[DateTime], close: Option[DateTime], x: Option[Double], y: Option[Double],
                               projection: Option[Int], comment: Option[String], address: Option[String], localization: Option[String],
                               townCode: Option[String], cote: Option[Int], fieldMode: Option[Int], contactCode: Option[Int],
                               countryCode: Option[String], designation: Option[String], watershedCode: Option[Double],
                               link_contacts: Option[Seq[ContactLink]] = None, link_locations: Option[Seq[Location]] = None,
                               link_hydroEntity: Option[Seq[HydroEntityLink]] = None, link_aquifers: Option[Seq[AquiferLink]] = None,
                               link_lithology: Option[Seq[LithologyLink]] = None, link_watermasses: Option[Seq[WatermassLink]] = None,
                               link_networks: Option[Seq[NetworkLink]] = None, link_contributors: Option[Seq[ContributorLink]] = None,
                               link_work: Option[Seq[Work]] = None, link_casings: Option[Seq[Casing]] = None,
                               link_measureMethod: Option[Seq[MeasureMethod]] = None, link_landmarks: Option[Seq[Landmark]] = None,
                               link_altimetrySystems: Option[Seq[AltimetrySystem]] = None,
                               link_accessibilities: Option[Seq[Accessibility]] = None, link_arrangements: Option[Seq[Arrangement]] = None,
                               link_geo: Option[Seq[GeoData]] = None, link_usages: Option[Seq[Usage]] = None)
