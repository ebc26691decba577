// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.links.accessCasing.AccessCasing
import fr.aquasys.daeau.installation.links.accessSite.AccessSite
import fr.aquasys.daeau.installation.model.Installation
import fr.aquasys.daeau.installation.links.elecCom.ElecCom
import fr.aquasys.daeau.installation.links.keyPossessor.KeyPossessor
import fr.aquasys.daeau.installation.links.staffSafety.StaffSafety
import fr.aquasys.daeau.station.links.geo.GeoData
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  /** The installation with its cadastral data, sampling characteristics and visit links, or None. */
  def getWithLinks(id: Int): Option[InstallationWithLinks]

  def getWithLinksWC(id: Int)(implicit c: Connection): Option[InstallationWithLinks]

  /** The installation of that code (identifiant). */
  def get(code: String): Option[Installation]

  /** The installation of that id, or None. */
  def get(id: Int): Option[Installation]
}

class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {
  def getWithLinks(id: Int): Option[InstallationWithLinks] = database.withConnection(implicit c => getWithLinksWC(id))

  def getWithLinksWC(id: Int)(implicit c: Connection): Option[InstallationWithLinks] =
    SQL"SELECT * FROM aep_installations WHERE codeinstallation = $id LIMIT 1".as(InstallationWithLinks.parser.singleOpt).map { installation =>
      installation.copy(
        link_geo = Some(SQL"SELECT * FROM lien_installations_info_geo WHERE codeinstallation = $id".as(GeoData.parser.*)),
        link_sampleCharacteristics = Some(SQL"SELECT * FROM agri_prel WHERE codeinstallation = $id".as(InstallationSample.parser.*)),
        link_accessSites = Some(SQL"SELECT * FROM lien_installations_acces_site WHERE codeinstallation = $id".as(AccessSite.parser.*)),
        link_keyPossessors = Some(SQL"SELECT * FROM lien_installations_detenteurs_cles WHERE codeinstallation = $id".as(KeyPossessor.parser.*)),
        link_accessCasings = Some(SQL"SELECT * FROM lien_installations_acces_ouvrage WHERE codeinstallation = $id".as(AccessCasing.parser.*)),
        link_elecComs = Some(SQL"SELECT * FROM lien_installations_elec_com WHERE codeinstallation = $id".as(ElecCom.parser.*)),
        link_staffSafeties = Some(SQL"SELECT * FROM lien_installations_securite_personnel WHERE codeinstallation = $id".as(StaffSafety.parser.*))
      )
    }

  def get(code: String): Option[Installation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM aep_installations WHERE identifiant = $code LIMIT 1".as(Installation.parser.singleOpt)
  }

  def get(id: Int): Option[Installation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM aep_installations WHERE codeinstallation = $id LIMIT 1".as(Installation.parser.singleOpt)
  }
}
