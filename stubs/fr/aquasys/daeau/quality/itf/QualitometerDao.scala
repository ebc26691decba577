// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerLight, QualitometerWithLinks}
import fr.aquasys.daeau.station.links.StationLinks.{of, ofStation}
import fr.aquasys.daeau.station.links.accessibility.Accessibility
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.aquifer.AquiferLink
import fr.aquasys.daeau.station.links.arrangements.Arrangement
import fr.aquasys.daeau.station.links.casings.Casing
import fr.aquasys.daeau.station.links.contributor.ContributorLink
import fr.aquasys.daeau.station.links.hydroEntity.HydroEntityLink
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.locations.Location
import fr.aquasys.daeau.station.links.measureMethod.MeasureMethod
import fr.aquasys.daeau.station.links.networks.NetworkLink
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.WatermassLink
import fr.aquasys.daeau.station.links.work.Work
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  /** The qualitometer of that code (codebss), on the caller's connection; the first one by id when several share it. */
  def getWC(code: String)(implicit c: Connection): Option[Qualitometer]

  /** The qualitometers of those ids, by id. */
  def getAll(ids: Seq[Int]): Seq[Qualitometer]

  /** The qualitometers of those ids, light, by id. */
  def getAllLight(ids: Seq[Int]): Seq[QualitometerLight]

  /** The qualitometers, light, by id, of that network, of that town (codecommune) and with operations of that producer; None keeps all. */
  def getAllLightByFilters(network: Option[Int], city: Option[String], producer: Option[Int]): Seq[QualitometerLight]

  /** The qualitometer of that code (codebss); the first one by id when several share it. */
  def get(code: String): Option[Qualitometer]

  def get(id: Int): Option[Qualitometer]

  def getWithLinks(id: Int): Option[QualitometerWithLinks]
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {
  def getWC(code: String)(implicit c: Connection): Option[Qualitometer] =
    SQL"SELECT * FROM qualitometres WHERE codebss = $code ORDER BY codequalitometre LIMIT 1".as(Qualitometer.parser.singleOpt)

  def getAll(ids: Seq[Int]): Seq[Qualitometer] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres WHERE codequalitometre IN ($ids) ORDER BY codequalitometre".as(Qualitometer.parser.*)
  }

  def getAllLight(ids: Seq[Int]): Seq[QualitometerLight] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    SQL"""SELECT codequalitometre, codebss, nom, x, y, typeprojection, codecommune FROM qualitometres
          WHERE codequalitometre IN ($ids) ORDER BY codequalitometre"""
      .as(QualitometerLight.parser.*)
  }

  def getAllLightByFilters(network: Option[Int], city: Option[String], producer: Option[Int]): Seq[QualitometerLight] =
    database.withConnection { implicit c =>
      SQL"""SELECT codequalitometre, codebss, nom, x, y, typeprojection, codecommune FROM qualitometres
            WHERE ($network::integer IS NULL OR codequalitometre IN (SELECT codequalitometre FROM lien_qualito_reseaux WHERE codereseau = $network))
              AND ($city::varchar IS NULL OR codecommune = $city)
              AND ($producer::integer IS NULL OR codequalitometre IN
                (SELECT codequalitometre FROM qualitometres_points_operations WHERE codeproducteur = $producer))
            ORDER BY codequalitometre""".as(QualitometerLight.parser.*)
    }

  def get(code: String): Option[Qualitometer] = database.withConnection(implicit c => getWC(code))

  def get(id: Int): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres WHERE codequalitometre = $id".as(Qualitometer.parser.singleOpt)
  }

  def getWithLinks(id: Int): Option[QualitometerWithLinks] = database.withConnection { implicit c =>
    val quality = StationTypeUtil.StationTypeCode(StationTypeUtil.QUALITY)
    SQL"SELECT * FROM qualitometres WHERE codequalitometre = $id".as(Qualitometer.parser.singleOpt).map(q =>
      QualitometerWithLinks(Some(q.id), q.x, q.y, q.projection, q.altitude, q.stateCode, q.stationType,
        link_locations = Some(of("qualitometre_localisations", "codequalitometre", id, Location.parser)),
        link_hydroEntity = Some(of("lien_qualito_entite_hydro", "codequalitometre", id, HydroEntityLink.parser)),
        link_aquifers = Some(of("lien_qualito_aquifere", "codequalitometre", id, AquiferLink.parser)),
        link_watermasses = Some(of("lien_qualito_masse_eau", "codequalitometre", id, WatermassLink.parser)),
        link_networks = Some(of("lien_qualito_reseaux", "codequalitometre", id, NetworkLink.parser)),
        link_contributors = Some(of("lien_qualito_intervenants", "codequalitometre", id, ContributorLink.parser)),
        link_work = Some(ofStation("stations_ouvrages", quality, id, Work.parser)),
        link_casings = Some(ofStation("stations_tubages", quality, id, Casing.parser)),
        link_measureMethod = Some(of("qualitometres_modes_mesures", "codequalitometre", id, MeasureMethod.parser)),
        link_landmarks = Some(ofStation("stations_reperes", quality, id, Landmark.parser)),
        link_altimetrySystems = Some(of("systemes_altimetriques_qualito", "codequalitometre", id, AltimetrySystem.parser)),
        link_accessibilities = Some(ofStation("stations_accessibilites", quality, id, Accessibility.parser)),
        link_arrangements = Some(ofStation("stations_amenagements", quality, id, Arrangement.parser)),
        link_usages = Some(ofStation("stations_usages", quality, id, Usage.parser))
      ))
  }
}
