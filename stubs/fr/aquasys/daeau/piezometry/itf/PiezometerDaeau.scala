// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerLight, PiezometerWithLinks}
import fr.aquasys.daeau.station.links.StationLinks.{of, ofStation}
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
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  /** The piezometer of that code (codebss), the first one by id when several share it. */
  def find(code: String): Option[Piezometer]

  def get(id: Int): Option[Piezometer]

  /** The piezometers of those ids, light, by id. */
  def getAllLight(ids: Seq[Int]): Seq[PiezometerLight]

  def getWithLinks(id: Int): Option[PiezometerWithLinks]
}

class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {
  def find(code: String): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometres WHERE codebss = $code ORDER BY codepiezometre LIMIT 1".as(Piezometer.parser.singleOpt)
  }

  def get(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometres WHERE codepiezometre = $id".as(Piezometer.parser.singleOpt)
  }

  def getAllLight(ids: Seq[Int]): Seq[PiezometerLight] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"""SELECT codepiezometre, codebss, nom, x, y, typeprojection, codecommune FROM piezometres
          WHERE codepiezometre IN ($ids) ORDER BY codepiezometre"""
      .as(PiezometerLight.parser.*)
  }

  def getWithLinks(id: Int): Option[PiezometerWithLinks] = database.withConnection { implicit c =>
    val piezometer = StationTypeUtil.StationTypeCode(StationTypeUtil.PIEZOMETRY)
    SQL"SELECT * FROM piezometres WHERE codepiezometre = $id".as(Piezometer.parser.singleOpt).map(p =>
      PiezometerWithLinks(Some(p.id.toInt), Some(p.code), p.name, p.nature, p.stateCode, p.creation, p.close, p.x, p.y, p.projection,
        p.comment, p.address, p.localization, p.townCode, p.cote, p.fieldMode, p.contactCode, p.countryCode, p.designation, p.watershedCode,
        link_contacts = Some(of("lien_piezo_contacts", "codepiezometre", id, ContactLink.parser)),
        link_locations = Some(of("piezometre_localisations", "codepiezometre", id, Location.parser)),
        link_hydroEntity = Some(of("lien_piezo_entite_hydro", "codepiezometre", id, HydroEntityLink.parser)),
        link_aquifers = Some(of("lien_piezo_aquifere", "codepiezometre", id, AquiferLink.parser)),
        link_lithology = Some(ofStation("stations_lithologies", piezometer, id, LithologyLink.parser)),
        link_watermasses = Some(of("lien_piezo_masse_eau", "codepiezometre", id, WatermassLink.parser)),
        link_networks = Some(of("lien_piezo_reseaux", "codepiezometre", id, NetworkLink.parser)),
        link_contributors = Some(of("lien_piezo_intervenants", "codepiezometre", id, ContributorLink.parser)),
        link_work = Some(ofStation("stations_ouvrages", piezometer, id, Work.parser)),
        link_casings = Some(ofStation("stations_tubages", piezometer, id, Casing.parser)),
        link_measureMethod = Some(of("modes_mesures", "codepiezometre", id, MeasureMethod.parser)),
        link_landmarks = Some(ofStation("stations_reperes", piezometer, id, Landmark.parser)),
        link_altimetrySystems = Some(of("systemes_altimetriques", "codepiezometre", id, AltimetrySystem.parser)),
        link_accessibilities = Some(ofStation("stations_accessibilites", piezometer, id, Accessibility.parser)),
        link_arrangements = Some(ofStation("stations_amenagements", piezometer, id, Arrangement.parser)),
        link_geo = Some(of("piezometres_info_geo", "codepiezometre", id, SqlParser.get[Double]("codepiezometre") ~
          SqlParser.get[Option[String]]("parcelle") ~ SqlParser.get[Option[String]]("section") ~ SqlParser.get[Option[String]]("carteign") ~
          SqlParser.get[Option[String]]("cartegeologique") map {
          case piezometer ~ parcel ~ section ~ ignMap ~ geologicalMap => GeoData(piezometer.toLong, parcel, section, ignMap, geologicalMap)
        })),
        link_usages = Some(ofStation("stations_usages", piezometer, id, Usage.parser))
      ))
  }
}
