// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.installation.links.accessCasing.AccessCasing
import fr.aquasys.daeau.installation.links.accessSite.AccessSite
import fr.aquasys.daeau.installation.links.elecCom.ElecCom
import fr.aquasys.daeau.installation.links.keyPossessor.KeyPossessor
import fr.aquasys.daeau.installation.links.staffSafety.StaffSafety
import fr.aquasys.daeau.station.links.geo.GeoData
import org.joda.time.DateTime

/**
 * An installation (a row of aep_installations) with its links: its cadastral data (lien_installations_info_geo), its
 * sampling characteristics (agri_prel) and its visit links; managementCode is its management unit (codeuge).
 */
case class InstallationWithLinks(id: Option[Int], code: Option[String], name: Option[String], installationType: Option[Int],
                                 managementCode: Option[Long], subManagementCode: Option[Long], ownerCode: Option[Int],
                                 townCode: Option[String], location: Option[String], x: Option[Double], y: Option[Double],
                                 projection: Option[Double], comments: Option[String], creationDate: Option[DateTime],
                                 link_geo: Option[Seq[GeoData]] = None,
                                 link_sampleCharacteristics: Option[Seq[InstallationSample]] = None,
                                 link_accessSites: Option[Seq[AccessSite]] = None,
                                 link_keyPossessors: Option[Seq[KeyPossessor]] = None,
                                 link_accessCasings: Option[Seq[AccessCasing]] = None,
                                 link_elecComs: Option[Seq[ElecCom]] = None,
                                 link_staffSafeties: Option[Seq[StaffSafety]] = None)

object InstallationWithLinks {
  val parser: RowParser[InstallationWithLinks] = {
    get[Option[Int]]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~ get[Option[Long]]("codeuge") ~ get[Option[Long]]("codesousuge") ~
      get[Option[Int]]("codeproprietaire") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("localisation") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Double]]("typeprojection") ~
      get[Option[String]]("commentaire") ~ get[Option[DateTime]]("datecreation") map {
      case id ~ code ~ name ~ installationType ~ managementCode ~ subManagementCode ~ ownerCode ~ townCode ~ location ~
        x ~ y ~ projection ~ comments ~ creationDate =>
        InstallationWithLinks(id, code, name, installationType, managementCode, subManagementCode, ownerCode, townCode,
          location, x, y, projection, comments, creationDate)
    }
  }
}
