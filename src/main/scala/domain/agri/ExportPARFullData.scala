/*
 * Maps one row of a full PAR export between three forms: a 39-column SQL result row, JSON, and a
 * flat list of export cells. The companion's Anorm parser reads the row into the case class, and
 * its Format handles JSON. toExportData then turns a record into cells that are all tagged
 * "string". getHeaders supplies the column titles, and the caller pairs them with those cells
 * purely by position, so the two lists must stay in the same order.
 */
package domain.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.daeau.export.ExportedData
import play.api.libs.json.Format

/**
 * Only par, survey, year, idExploitation and idInstallation are required; every other field is an
 * Option because the matching SQL column may be null. The measurements x, y, surface and the
 * volumes are Doubles, while the flow-rate fields are kept as Strings.
 */
case class ExportPARFullData(
                              par: String,
                              survey: String,
                              year: Int,
                              sampler: Option[String],
                              codification: Option[String],
                              typeStructure: Option[String],
                              siret: Option[String],
                              point: Option[String],
                              localisation: Option[String],
                              codecommune: Option[String],
                              nomcommune: Option[String],
                              parcelle_cadastre: Option[String],
                              x: Option[Double],
                              y: Option[Double],
                              projection: Option[String],
                              bv: Option[String],
                              iduge: Option[String],
                              nomuge: Option[String],
                              idsousuge: Option[String],
                              nomsousuge: Option[String],
                              aquifere: Option[String],
                              typeprelevement: Option[String],
                              natureprelevement: Option[String],
                              idExploitation: Long,
                              idInstallation: Long,
                              surface: Option[Double],
                              volumedemandeannuel: Option[Double],
                              volumedemandeetiage: Option[Double],
                              usages: Option[String],
                              codesup: Option[String],
                              debitsfonctionnement: Option[String],
                              debitsmaxi: Option[String],
                              codesdc: Option[String],
                              retenues: Option[String],
                              retenuesid: Option[String],
                              retenuestypes: Option[String],
                              volumeattribueannuel: Option[Double],
                              volumeattribueetiage: Option[Double],
                              volumeattribuehorsetiage:Option[Double]
                            ){
  /**
   * Builds 38 cells, one for each header in getHeaders and in the same order. It leaves out
   * idExploitation and idInstallation and adds one computed cell. The order does not follow the
   * constructor: codesup through retenues come before usages and surface. A None field gives an
   * empty cell, and numbers are written with Double.toString, so 12.5 becomes "12.5".
   */
  def toExportData(): Seq[ExportedData] = {
    // In the computed cell, a missing volume counts as 0, so the cell is never empty. For example,
    // annual 1200 and low-water 300 give "900.0", both missing gives "0.0", and low-water above
    // annual gives a negative value. The two flow-rate cells are built from the single-argument
    // ExportedData form rather than passing the explicit None and "string" type.
    Seq(ExportedData(Some(par),None, Some("string")),
      ExportedData(Some(survey),None, Some("string")),
      ExportedData(Some(year.toString),None, Some("string")),
      ExportedData(sampler,None, Some("string")),
      ExportedData(codification,None, Some("string")),
      ExportedData(typeStructure,None, Some("string")),
      ExportedData(siret,None, Some("string")),
      ExportedData(point,None, Some("string")),
      ExportedData(localisation,None, Some("string")),
      ExportedData(codecommune,None, Some("string")),
      ExportedData(nomcommune,None, Some("string")),
      ExportedData(parcelle_cadastre,None, Some("string")),
      ExportedData(x.map(_.toString),None, Some("string")),
      ExportedData(y.map(_.toString),None, Some("string")),
      ExportedData(projection,None, Some("string")),
      ExportedData(bv,None, Some("string")),
      ExportedData(iduge,None, Some("string")),
      ExportedData(nomuge,None, Some("string")),
      ExportedData(idsousuge,None, Some("string")),
      ExportedData(nomsousuge,None, Some("string")),
      ExportedData(aquifere,None, Some("string")),
      ExportedData(typeprelevement,None, Some("string")),
      ExportedData(natureprelevement,None, Some("string")),
      ExportedData(codesup,None, Some("string")),
      ExportedData(debitsfonctionnement.map(_.toString)),
      ExportedData(debitsmaxi.map(_.toString)),
      ExportedData(codesdc,None, Some("string")),
      ExportedData(retenuesid,None, Some("string")),
      ExportedData(retenuestypes,None, Some("string")),
      ExportedData(retenues,None, Some("string")),
      ExportedData(usages,None, Some("string")),
      ExportedData(surface.map(_.toString),None, Some("string")),
      ExportedData(volumedemandeannuel.map(_.toString),None, Some("string")),
      ExportedData(volumedemandeetiage.map(_.toString),None, Some("string")),
      // requested volume outside low-water period
      ExportedData(Some((volumedemandeannuel.getOrElse(0d) - volumedemandeetiage.getOrElse(0d)).toString),None, Some("string")),
      ExportedData(volumeattribueannuel.map(_.toString),None, Some("string")),
      ExportedData(volumeattribueetiage.map(_.toString),None, Some("string")),
      ExportedData(volumeattribuehorsetiage.map(_.toString),None, Some("string")))
  }

}

/**
 * Holds the database parser, the JSON format and the export header row.
 */
object ExportPARFullData {

  /*
   * Par to json serializer/deserializer
   */
  implicit val format: Format[ExportPARFullData] = Jsonx.formatCaseClass[ExportPARFullData]

  /**
   * Field order in this chain, in the case pattern and in the constructor call must match exactly.
   * Swapping two columns of the same type would compile without error and silently put data in the
   * wrong field.
   */
  val parser: RowParser[ExportPARFullData] = {
    // These are 1-based column positions in the SQL result, not column names, so the query must
    // return its columns in this order. Columns 1, 2, 3, 24 and 25 are read as non-optional, so a
    // null there makes the row fail to parse instead of becoming None.
    get[String](1) ~
      get[String](2) ~
      get[Int](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[Double]](13) ~
      get[Option[Double]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Long](24) ~
      get[Long](25) ~
      get[Option[Double]](26) ~
      get[Option[Double]](27) ~
      get[Option[Double]](28) ~
      get[Option[String]](29) ~
      get[Option[String]](30) ~
      get[Option[String]](31) ~
      get[Option[String]](32) ~
      get[Option[String]](33) ~
      get[Option[String]](34) ~
      get[Option[String]](35) ~
      get[Option[String]](36) ~
      get[Option[Double]](37) ~
      get[Option[Double]](38) ~
      get[Option[Double]](39) map {
      // Anorm's ~ nests to the left, so this pattern takes the values apart in the same
      // left-to-right order the columns were read.
      case par~survey~year~sampler~codification~typeStructure~siret~point~localisation~codecommune~
        nomcommune~parcelle_cadastre~x~y~projection~bv~iduge~nomuge~idsousuge~nomsousuge~aquifere~
        typeprelevement~natureprelevement~idExploitation~idInstallation~surface~volumedemandeannuel~
        volumedemandeetiage~usages~codesup~debitsfonctionnement~debitsmaxi~codesdc~retenues~retenuesid~retenuestypes~volumeattribueannuel~
        volumeattribueetiage~volumeattribuehorsetiage =>
        // Positional construction: each name must sit at the constructor parameter of the same
        // index. This matters most among the many adjacent Option[String] fields.
        ExportPARFullData(par, survey, year, sampler, codification, typeStructure, siret, point, localisation,
        codecommune, nomcommune, parcelle_cadastre, x, y, projection, bv, iduge, nomuge, idsousuge, nomsousuge,
        aquifere, typeprelevement, natureprelevement, idExploitation, idInstallation, surface, volumedemandeannuel,
        volumedemandeetiage, usages, codesup, debitsfonctionnement, debitsmaxi, codesdc, retenues, retenuesid, retenuestypes, volumeattribueannuel,
        volumeattribueetiage, volumeattribuehorsetiage)
    }
  }

  /**
   * Cell i of toExportData appears under title i here, so any column added, removed or moved must
   * be changed in both places together.
   */
  def getHeaders(): Seq[String] = {
    // The header row has 38 titles. The title "Volume_Demandé_Hors_Etiage" sits over the cell
    // computed as annual minus low-water requested volume.
    Seq ("PAR", "Enquête", "Année", "Nom_Usager", "Codification_Usager", "Type_Usager", "Siret", "Point de prélèvement", "Localisation",
      "Code_INSEE_Commune", "NOM_Commune", "Parcelle_Cadastre", "X", "Y", "Projection", "Bassin versant","ID_UG", "Intitulé_UG", "ID_SUG", "Intitulé_SUG",
      "Aquifère", "Type de prélèvement", "Nature du prélèvement", "Pompes", "Débit_Fonctionnement", "Débit_Max", "Compteurs", "Retenues", "Types_Retenues", "Capacités_Retenues",
      "Usages", "Surface", "Volume_Demandé_Annuel", "Volume_Demandé_Etiage", "Volume_Demandé_Hors_Etiage", "Volume_Attribué_Annuel", "Volume_Attribué_Etiage",
      "Volume_Attribué_Hors_Etiage")
  }
}
