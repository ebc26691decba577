// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.installation.itf.borehole

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.links.StationLinks.ofStation
import fr.aquasys.daeau.station.links.casings.Casing
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** The borehole of an installation (a row of inst_forages): its service, flows, order (arrest) and pump, with its casings. */
case class BoreholeWithLinks(idInstallation: Int, serviceDate: Option[DateTime], allowedHourWaterFlow: Option[Double],
                             yearWaterFlow: Option[Double], arrestDate: Option[DateTime], arrestCode: Option[String],
                             allowedYearWaterVolume: Option[Double], cementationTubing: Option[String], pumpType: Option[String],
                             link_casings: Option[Seq[Casing]] = None)

@ImplementedBy(classOf[AnormInstallationBoreholeDao])
trait InstallationBoreholeDao {
  def getWithLinks(idInstallation: Int): Option[BoreholeWithLinks]
}

class AnormInstallationBoreholeDao @Inject()(database: Database) extends InstallationBoreholeDao {
  def getWithLinks(idInstallation: Int): Option[BoreholeWithLinks] = database.withConnection { implicit c =>
    SQL"SELECT * FROM inst_forages WHERE codeinstallation = $idInstallation LIMIT 1".as(get[Int]("codeinstallation") ~
      get[Option[DateTime]]("datemiseenservice") ~ get[Option[Double]]("debithoraireautorise") ~ get[Option[Double]]("debitannuel") ~
      get[Option[DateTime]]("datearrete") ~ get[Option[String]]("numeroarrete") ~ get[Option[Double]]("volumeannuelautorise") ~
      get[Option[String]]("cimentationtubage") ~ get[Option[String]]("typepompe") map {
      case id ~ service ~ hourFlow ~ yearFlow ~ arrestDate ~ arrestCode ~ volume ~ cementation ~ pump =>
        BoreholeWithLinks(id, service, hourFlow, yearFlow, arrestDate, arrestCode, volume, cementation, pump)
    } singleOpt).map(borehole => borehole.copy(link_casings = Some(
      ofStation("stations_tubages", StationTypeUtil.StationTypeCode(StationTypeUtil.INSTALLATION), idInstallation, Casing.parser))))
  }
}
