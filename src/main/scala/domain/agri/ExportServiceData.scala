/*
 * Turns one agricultural order row from a database query into a line of a spreadsheet-style
 * export. The RowParser reads nine columns into ExportServiceData, and toExportData spreads them
 * over 31 cells, filling the rest with fixed labels or blanks. getHeaders gives the 31 titles in
 * the same order, so the two must change together. The JSON format covers the same nine fields.
 */
package domain.agri

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.OFormat

case class ExportServiceData(nbCmmande: Option[String], technicalId : Option[String], title : Option[String], startDate : Option[DateTime],
                        productCode : Option[String], quantity : Option[Double], udapteLogin : Option[String], agriChbr : Option[String],
                             siret: Option[String]) {

  /**
   * Cell n sits under header n: the date argument fills "Date devis", startDate fills "Date
   * commande", "Commande" lands under "Statut" and "TFAC" under "Type adresse". Inserting or
   * removing a cell shifts every later column.
   */
  def toExportData(date: DateTime): Seq[ExportedData] = Seq(
    ExportedData(nbCmmande),
    ExportedData(agriChbr),
    ExportedData(Some("AR")),
    ExportedData(this.technicalId),
    ExportedData(Some("")),
    ExportedData(this.siret),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(this.title),
    ExportedData(Some(date.toString("dd/MM/YYYY"))),
    ExportedData(this.startDate.map(_.toString("dd/MM/YYYY"))),
    ExportedData(this.productCode),
    ExportedData(this.quantity.map(_.toString), None, Some("number")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(this.udapteLogin),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("Commande")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("TFAC")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some("")),
    ExportedData(Some(" "))


  )
}

object ExportServiceData{
  /**
   * Exactly 31 titles, one per cell of toExportData.
   */
  def getHeaders(): Seq[String] = {
    Seq("Numéro commande", "Chambre prise en charge", "Type de ligne", "Identifiant technique / code OCTAGRI"
      , "Numéro exploitation", "Numéro SIREN ou SIRET", "Numéro détenteur", "Numagrin"
      , "Titre de la commande"
      , "Date devis", "Date commande", "Code produit", "Quantité", "Prix unitaire HT"
      , "Code TVA", "Agent(login)", "Montant", "Service", "Statut", "Détail", "Commentaire 1"
      , "Commentaire 2", "Commentaire 3", "Type adresse", "Axe1", "Axe2", "Axe3", "Axe4", "Axe5"
      , "Axe6", "Axe7")
  }

  // Columns are read by position (1-based)
  implicit val parser: RowParser[ExportServiceData] = {
      // The query must select, in order, order number, technical id, title, start date, product
      // code, quantity, login, chamber and SIRET. A NULL column becomes None.
      get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[DateTime]](4) ~
      get[Option[String]](5) ~
      get[Option[Double]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
        get[Option[String]](9) map {
      case nbCommande ~ technicalId ~ title ~ startDate ~ productCode ~ quantity ~ udapteLogin ~ agriChbr ~ siret =>
        ExportServiceData(nbCommande, technicalId, title, startDate, productCode, quantity, udapteLogin, agriChbr, siret)
    }
  }

  /**
   * Derived from the case class, so the JSON keys follow the field names as spelled.
   */
  implicit val writer: OFormat[ExportServiceData] = Jsonx.formatCaseClass[ExportServiceData]
}
