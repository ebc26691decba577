package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData

/**
 * One exploitation of the survey with used points that have no declared usage
 * (AgriDao.getExportSurveyNoUses). The fields follow the query's 8 select columns, and toExportData
 * and getHeaders keep that order.
 */
case class ExportSurveyNoUses(codification: Option[String],
                              name: Option[String],
                              municipalityCode: Option[String],
                              municipalityName: Option[String],
                              year: Option[Int],
                              advancement: Option[String],
                              nbUsedPoints: Option[Long],
                              nbPointsWithoutUses: Option[Long]) {

  /**
   * One cell per field, in field order: 8 cells, one under each header of getHeaders.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(codification),
    ExportedData(name),
    ExportedData(municipalityCode),
    ExportedData(municipalityName),
    ExportedData(year.map(_.toString), Some("0"), Some("number")),
    ExportedData(advancement),
    ExportedData(nbUsedPoints.map(_.toString), Some("0"), Some("number")),
    ExportedData(nbPointsWithoutUses.map(_.toString), Some("0"), Some("number"))
  )
}

object ExportSurveyNoUses {

  // Columns are read by position (1-based), in the order of the query's select list.
  val parser: RowParser[ExportSurveyNoUses] = {
    get[Option[String]](1) ~ //codification
      get[Option[String]](2) ~ //name
      get[Option[String]](3) ~ //municipalityCode
      get[Option[String]](4) ~ //municipalityName
      get[Option[Int]](5) ~ //year
      get[Option[String]](6) ~ //advancement
      get[Option[Long]](7) ~ //nbUsedPoints
      get[Option[Long]](8) map { //nbPointsWithoutUses
      case codification ~ name ~ municipalityCode ~ municipalityName ~ year ~ advancement ~ nbUsedPoints ~ nbPointsWithoutUses =>
        ExportSurveyNoUses(codification, name, municipalityCode, municipalityName, year, advancement, nbUsedPoints, nbPointsWithoutUses)
    }
  }

  /**
   * The 8 column titles, in the order of toExportData.
   */
  def getHeaders(): Seq[String] = Seq(
    "ID_Usager_OUGC_84",
    "Nom_Usager_OUGC_84",
    "Code_INSEE_Commune",
    "Nom_Commune",
    "Année_Enquête",
    "Avancement",
    "Nb_Points_Utilisés",
    "Nb_Points_Sans_Usages"
  )
}
