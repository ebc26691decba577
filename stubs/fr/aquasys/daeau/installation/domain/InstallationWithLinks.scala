// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.station.links.geo.GeoData

/**
 * A row of aep_installations with its cadastral data (lien_installations_info_geo) and its sampling characteristics
 * (agri_prel).
 */
case class InstallationWithLinks(id: Int, code: Option[String], name: Option[String], installationType: Option[Int],
                                 managementCode: Option[Long], subManagementCode: Option[Long], ownerCode: Option[Int],
                                 townCode: Option[String], location: Option[String], x: Option[Double], y: Option[Double],
                                 projection: Option[Double], comments: Option[String],
                                 link_geo: Option[Seq[GeoData]] = None,
                                 link_sampleCharacteristics: Option[Seq[InstallationSample]] = None)

object InstallationWithLinks {
  val parser: RowParser[InstallationWithLinks] = {
    get[Int]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~ get[Option[Long]]("codeuge") ~ get[Option[Long]]("codesousuge") ~
      get[Option[Int]]("codeproprietaire") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("localisation") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Double]]("typeprojection") ~
      get[Option[String]]("commentaire") map {
      case id ~ code ~ name ~ installationType ~ managementCode ~ subManagementCode ~ ownerCode ~ townCode ~ location ~
        x ~ y ~ projection ~ comments =>
        InstallationWithLinks(id, code, name, installationType, managementCode, subManagementCode, ownerCode, townCode,
          location, x, y, projection, comments)
    }
  }
}
