/*
 * Turns rows of a contact-survey query into this case class and then into export cells with a
 * matching header list. The Anorm row parser reads each row by column position. The Jsonx format
 * gives the class a JSON form. The toExportData method and getHeaders each give 16 entries in the
 * same order, so one header labels each cell.
 */
package domain.output

import fr.aquasys.daeau.export.ExportedData
import anorm.SqlParser._
import anorm.{RowParser, ~}
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.StringUtil
import play.api.libs.json.OFormat

case class ExportContactsSurveyData(surveyName: Option[String], surveyYear : Option[Int], idExploitation: Option[Int],
                                    codification: Option[String], idContact: Option[Int], typeContact: Option[String],
                                    nameContact: Option[String], codeInsee: Option[String], codePostal: Option[String],
                                    nameCity: Option[String], address: Option[String], complAddress: Option[String],
                                    email: Option[String], phone: Option[String], phone2: Option[String], portable: Option[String],
                                    fax: Option[String], advancement : Option[String]) {
  /**
   * Builds one export row in header order, leaving out idExploitation and idContact. The four
   * phone fields and advancement always become Some: a missing phone is formatted from an empty
   * string. In advancement, replace changes every "125" substring, so "125" becomes "100" and
   * "1250" becomes "1000".
   */
  def toExportData(): Seq[ExportedData] = {
    Seq(ExportedData(surveyName), ExportedData(surveyYear.map(_.toString)),
    ExportedData(codification), ExportedData(typeContact), ExportedData(nameContact),
    ExportedData(codeInsee), ExportedData(codePostal), ExportedData(nameCity),
    ExportedData(address), ExportedData(complAddress), ExportedData(email),
    ExportedData(Some(StringUtil.formatPhoneNumber(phone.getOrElse("")))),
    ExportedData(Some(StringUtil.formatPhoneNumber(phone2.getOrElse("")))),
    ExportedData(Some(StringUtil.formatPhoneNumber(portable.getOrElse("")))),
    ExportedData(Some(StringUtil.formatPhoneNumber(fax.getOrElse("")))),
    ExportedData(Some(advancement.getOrElse("").replace("125", "100"))))
  }
}

object ExportContactsSurveyData {
  /**
   * Derives the JSON reads and writes for all 18 fields.
   */
  implicit val writer: OFormat[ExportContactsSurveyData] = Jsonx.formatCaseClass[ExportContactsSurveyData]
  implicit val parser: RowParser[ExportContactsSurveyData] = {
      // Anorm columns are 1-based and read by position, not name. The query's select list must
      // give these 18 columns in field order.
      get[Option[String]](1) ~
      get[Option[Int]](2) ~
      get[Option[Int]](3) ~
      get[Option[String]](4) ~
      get[Option[Int]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) map {
      // Takes apart the chained ~ results in the same order as the get calls above.
      case surveyName ~ surveyYear ~ idExploitation ~ codification ~ idContact ~ typeContact ~ nameContact ~ codeInsee ~ codePostal ~ nameCity ~ address ~ complAddress ~ email ~ phone ~ phone2 ~ portable ~ fax ~ advancement =>
        ExportContactsSurveyData(surveyName, surveyYear, idExploitation, codification, idContact, typeContact, nameContact, codeInsee, codePostal, nameCity, address, complAddress, email, phone, phone2, portable, fax, advancement)
    }
  }

  /**
   * This order must match toExportData's cells, so a change to one needs the same change to the
   * other.
   */
  def getHeaders(): Seq[String] = {
    Seq("Enquête", "Année", "Codification", "Type contact", "Nom", "Code Insee", "Code Postal",
      "Commune", "Adresse", "Complément adresse", "Email", "Téléphone", "Second Téléphone",
      "Portable", "Fax", "Avancement")
  }
}
