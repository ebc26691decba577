/*
 * Describes one exported row of historical volume data and builds the column headers that go with
 * it. toExportData turns a row into cells in the same order as the 22 fixed headers from
 * getHeaders, then appends the yearly cells held in datas. getHeaders adds five columns for each
 * year from startYear to endYear. The columns line up only if datas holds five values per year, in
 * the header order, for the same year range. The companion's implicit Format lets a row be read
 * from and written to JSON.
 */
package domain.agri

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.DateTimeFormatUtil._
import play.api.libs.json._

import scala.collection.mutable.ListBuffer
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class ExportVolumesHistoFormatted(
                            idExploitation: Long,
                            codification: Option[String],
                            structureType: Option[String],
                            name: Option[String],
                            siret: Option[String],
                            idInstallation: Long,
                            point: Option[String],
                            pointStartDate: Option[org.joda.time.DateTime],
                            pointEndDate: Option[org.joda.time.DateTime],
                            sampleType: Option[String],
                            sampleNature: Option[String],
                            municipalityCode: Option[String],
                            municipalityName: Option[String],
                            x: Option[Double],
                            y: Option[Double],
                            projectionType: Option[String],
                            cadastralParcel: Option[String],
                            parcel: Option[String],
                            section: Option[String],
                            watershed: Option[String],
                            idUge: Option[String],
                            nameUge: Option[String],
                            idUnderUge: Option[String],
                            nameUnderUge: Option[String],
                            datas: Seq[ExportedData]
                            ){

  /**
   * Emits the 22 fixed cells and then datas. idExploitation and idInstallation are not exported.
   * Dates become "dd/MM/yyyy" text without the "string" type tag. Coordinates are converted with
   * toString, so Some(1.5) gives "1.5". A None field still produces a cell, which keeps later
   * cells under the right headers.
   */
  def toExportData(): Seq[ExportedData] = {
    Seq(
      ExportedData(codification, None, Some("string")),
      ExportedData(structureType, None, Some("string")),
      ExportedData(name, None, Some("string")),
      ExportedData(siret, None, Some("string")),
      ExportedData(point, None, Some("string")),
      ExportedData(pointStartDate.map(_.toString("dd/MM/yyyy"))),
      ExportedData(pointEndDate.map(_.toString("dd/MM/yyyy"))),
      ExportedData(sampleType, None, Some("string")),
      ExportedData(sampleNature, None, Some("string")),
      ExportedData(municipalityCode, None, Some("string")),
      ExportedData(municipalityName, None, Some("string")),
      ExportedData(x.map(_.toString), None, Some("string")),
      ExportedData(y.map(_.toString), None, Some("string")),
      ExportedData(projectionType, None, Some("string")),
      ExportedData(cadastralParcel, None, Some("string")),
      ExportedData(parcel, None, Some("string")),
      ExportedData(section, None, Some("string")),
      ExportedData(watershed, None, Some("string")),
      ExportedData(idUge, None, Some("string")),
      ExportedData(nameUge, None, Some("string")),
      ExportedData(idUnderUge, None, Some("string")),
      ExportedData(nameUnderUge, None, Some("string"))
    ) ++ datas
  }

}

object ExportVolumesHistoFormatted{

  /**
   * For example, getHeaders(2020, 2021) gives the 22 fixed names followed by 10 yearly names, with
   * all five 2020 columns before the 2021 ones. When startYear > endYear the range is empty, so
   * only the fixed names are returned.
   */
  def getHeaders(startYear: Int, endYear: Int): Seq[String] = {
    val headers = ListBuffer[String]()
    for(year <- startYear to endYear) {
      headers += "Consommation réelle " + year
      headers += "Attribution " + year
      headers += "Attribution_Etiage " + year
      headers += "Autorisation " + year
      headers += "Autorisation_Etiage " + year
    }
    // These names must stay in the same order as the cells in toExportData.
    Seq(
      "Codification_Usager",
      "Type_Usager",
      "Nom_Usager",
      "SIRET",
      "ID_Point_Prélèvement",
      "Date_Début_Affectation_Point",
      "Date_Fin_Affectation_Point",
      "Type_Prélèvement",
      "Nature_Prélèvement",
      "Code_INSEE_Commune",
      "NOM_Commune",
      "X",
      "Y",
      "Type de projection",
      "Code_Parcelle",
      "Parcelle",
      "Section",
      "BV",
      "ID_UG",
      "Libellé_UG",
      "ID_SUG",
      "Libellé_SUG") ++ headers
  }

  /**
   * Jsonx.formatCaseClass builds the format from all 25 constructor fields, datas included.
   */
  implicit val format: Format[ExportVolumesHistoFormatted] = Jsonx.formatCaseClass[ExportVolumesHistoFormatted]

}
