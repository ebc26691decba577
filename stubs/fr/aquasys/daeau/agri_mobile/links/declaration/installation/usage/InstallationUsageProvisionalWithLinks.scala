// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.periodes.UsageProvisionalPeriode

/**
 * A row of agri_prel_usages_previ: a usage of a point in a survey, requested for the next season (currentYear not true)
 * or real for the current one (currentYear true), with its periods.
 */
case class InstallationUsageProvisionalWithLinks(idProvisionalUsage: Option[Long], idInstallation: Long, idExploitation: Long,
                                                 idSurvey: Long, idUsage: Long, idCulture: Option[Int], area: Option[Double],
                                                 nbRotation: Option[Int], irrigationType: Option[Int], irrigationMode: Option[Int],
                                                 groundType: Option[Int], groundDepth: Option[Int], requestPrelevement: Option[Int],
                                                 requestedYearVolume: Option[Double], lowWaterVolume: Option[Double],
                                                 requestedYear: Option[Int], currentYear: Option[Boolean], comment: Option[String],
                                                 link_periodes: Option[Seq[UsageProvisionalPeriode]] = None)

object InstallationUsageProvisionalWithLinks {
  val parser: RowParser[InstallationUsageProvisionalWithLinks] = {
    get[Option[Long]]("idusageprevi") ~ get[Long]("codeinstallation") ~ get[Long]("idexploitation") ~ get[Long]("enqueteid") ~
      get[Long]("idusage") ~ get[Option[Int]]("idculture") ~ get[Option[Double]]("surface") ~ get[Option[Int]]("nbrotation") ~
      get[Option[Int]]("typeirrigation") ~ get[Option[Int]]("modeirrigation") ~ get[Option[Int]]("typesol") ~
      get[Option[Int]]("profondeursol") ~ get[Option[Int]]("sollicitation") ~ get[Option[Double]]("volumedemandeannuel") ~
      get[Option[Double]]("volumeetiage") ~ get[Option[Int]]("anneedemande") ~ get[Option[Boolean]]("anneeencours") ~
      get[Option[String]]("commentaires") map {
      case idProvisionalUsage ~ idInstallation ~ idExploitation ~ idSurvey ~ idUsage ~ idCulture ~ area ~ nbRotation ~
        irrigationType ~ irrigationMode ~ groundType ~ groundDepth ~ requestPrelevement ~ requestedYearVolume ~ lowWaterVolume ~
        requestedYear ~ currentYear ~ comment =>
        InstallationUsageProvisionalWithLinks(idProvisionalUsage, idInstallation, idExploitation, idSurvey, idUsage, idCulture, area,
          nbRotation, irrigationType, irrigationMode, groundType, groundDepth, requestPrelevement, requestedYearVolume,
          lowWaterVolume, requestedYear, currentYear, comment)
    }
  }
}
