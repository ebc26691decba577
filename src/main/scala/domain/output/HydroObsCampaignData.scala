/*
 * Holds one hydrobiological observation of a campaign, together with its station's location and
 * administrative context. Each record is read from a SQL result by column position, serialized to
 * JSON, and flattened into export cells under the header row. The parser's column positions, the
 * case class field order, the export cell order and the header list all follow the same
 * seventeen-field sequence, so a field added or moved must be changed in all four.
 */
package domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.OFormat

/**
  * HydroObsCampaignData which represents data from HydroObsCampaign
  * @param stationCode code of the station
  * @param stationName name of station link to this hydrobiological observation
  * @param dateObs observation date
  * @param codeObs Code of observation type
  * @param valueObs Value of observation
  * @param comment comment
  * @param userMaj user that added or updated this observation
  * @param dateMaj date of last update of the observation
  */
case class HydroObsCampaignData(
    stationCode: Option[String],
    stationName : Option[String],
    dateObs     : Option[DateTime],
    typeObs     : Option[String],
    codeObs     : Option[String],
    valueObs     : Option[String],
    comment      : Option[String],
    userMaj   : Option[String],
    dateMaj    : Option[DateTime],
    watershedHead: Option[String],
    entityName : Option[String],
    town : Option[String],
    townCode : Option[String],
    department : Option[String],
    x : Option[Double],
    y : Option[Double],
    projection : Option[String]
                     ) {

  /**
   * Both dates are rendered as day/month/year text with no type hint, while every other cell,
   * including x and y turned into text, is tagged "string". A None field still occupies its cell,
   * so the row always keeps seventeen positions aligned with getHeaders.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(stationCode, None, Some("string")),
    ExportedData(stationName, None, Some("string")),
    ExportedData(dateObs.map(_.toString("dd/MM/yyyy"))),
    ExportedData(typeObs, None, Some("string")),
    ExportedData(codeObs, None, Some("string")),
    ExportedData(valueObs, None, Some("string")),
    ExportedData(comment, None, Some("string")),
    ExportedData(userMaj, None, Some("string")),
    ExportedData(dateMaj.map(_.toString("dd/MM/yyyy"))),
    ExportedData(watershedHead, None, Some("string")),
    ExportedData(entityName, None, Some("string")),
    ExportedData(town, None, Some("string")),
    ExportedData(townCode, None, Some("string")),
    ExportedData(department, None, Some("string")),
    ExportedData(x.map(_.toString), None, Some("string")),
    ExportedData(y.map(_.toString), None, Some("string")),
    ExportedData(projection, None, Some("string"))
  )

}

object HydroObsCampaignData {

  // columns are read by position
  implicit val parser: RowParser[HydroObsCampaignData] = {
    // Columns are read by index from 1 to 17, so the query must select them in exactly this order;
    // for example, x and y come from columns 15 and 16 as doubles, and a NULL there yields None.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[DateTime]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[Double]](15) ~
      get[Option[Double]](16) ~
      get[Option[String]](17) map {
      // The left-nested ~ chain is destructured in the same order as the gets above.
      case stationCode ~ stationName ~ dateObs  ~ typeObs ~ codeObs ~ valueObs ~ comment ~ userMaj ~
        dateMaj ~ watershedHead ~ entityName ~ town ~ townCode ~ department ~ x ~ y ~ projection =>
        HydroObsCampaignData(stationCode, stationName, dateObs, typeObs, codeObs, valueObs, comment, userMaj,
          dateMaj, watershedHead, entityName, town, townCode, department, x, y, projection)
    }
  }

  /**
   * The JSON keys come from the case class field names, and the imported DateTime formats cover
   * dateObs and dateMaj.
   */
  implicit val writer : OFormat[HydroObsCampaignData] = Jsonx.formatCaseClass[HydroObsCampaignData]

  def getHeaders(): Seq[String] = {
    // The French labels match toExportData position by position; for instance, the ninth label,
    // "Date MAJ", heads the dateMaj cell.
    Seq("Code Station", "Nom Station", "Date Observation",
      "Type Observation", "Code Valeur", "Valeur", "Commentaire", "Login MAJ", "Date MAJ", "Tête de BV",
      "Nom entité hydro", "Commune", "Code commune", "Code département", "X", "Y", "Système de projection")
  }

}
