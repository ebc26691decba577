/*
 * Turns one row of a survey consumption query into a row of export cells. The row parser reads 37
 * columns by position into the case class. toExportData emits the cells in a different order from
 * the query, and that order matches the titles from getHeaders. Adding or moving a column
 * therefore means editing the parser, the cell sequence and the header list together.
 */
package domain.output

import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.daeau.export.ExportedData
import util.StringUtil

/**
 * One export row: surveyName is the only required field, and every other field is optional and may
 * come from a null column.
 */
case class ExportSurveyConsoData(surveyName : String,
                                 codification : Option[String],
                                 point : Option[String],
                                 occurencePoint : Option[Int],
                                 pump : Option[String],
                                 occurencePump : Option[Int],
                                 repPump : Option[String],
                                 counter : Option[String],
                                 occurenceCounter : Option[Int],
                                 repCounter : Option[String],
                                 estimateOrCount : Option[String],
                                 year : Option[Int],
                                 volume : Option[Double],
                                 readingCoefficient : Option[Double],
                                 username : Option[String],
                                 siret : Option[String],
                                 userType : Option[String],
                                 municipalityCode : Option[String],
                                 municipalityName : Option[String],
                                 x : Option[Double],
                                 y : Option[Double],
                                 projectionType : Option[String],
                                 cadastralParcel : Option[String],
                                 parcel : Option[String],
                                 section : Option[String],
                                 watershed : Option[String],
                                 idUge : Option[String],
                                 nameUge: Option[String],
                                 idUnderUge : Option[String],
                                 nameUnderUge : Option[String],
                                 sampleType : Option[String],
                                 sampleNature : Option[String],
                                 present : Option[String],
                                 advancement : Option[Int],
                                 workDepth : Option[Double],
                                 PAM : Option[Boolean],
                                 specificPrescriptions : Option[Boolean]) {

  /**
   * Builds the 37 cells for this row, one for each title returned by getHeaders and in the same
   * order. Cells are matched to titles by position only. Most cells pass the raw optional text;
   * numeric ones also pass a pattern and a "number" tag as the second and third arguments.
   */
  def toExportData(): Seq[ExportedData] = {
    // The survey name is wrapped in Some, so this cell is never empty. The boolean flags PAM and
    // specificPrescriptions go through StringUtil.getBooleanYN. The coordinates x and y are passed
    // as plain text with no type tag.
    Seq(ExportedData(Some(surveyName)),
      ExportedData(userType),
      ExportedData(username),
      ExportedData(siret),
      ExportedData(codification),
      ExportedData(point, None, Some("string")),
      ExportedData(StringUtil.getBooleanYN(PAM)),
      ExportedData(StringUtil.getBooleanYN(specificPrescriptions)),
      ExportedData(occurencePoint.map(_.toString), Some("0"), Some("number")),
      ExportedData(sampleType),
      ExportedData(sampleNature),
      ExportedData(municipalityCode),
      ExportedData(municipalityName),
      ExportedData(x.map(_.toString)),
      ExportedData(y.map(_.toString)),
      ExportedData(projectionType),
      ExportedData(cadastralParcel),
      ExportedData(parcel),
      ExportedData(section),
      ExportedData(watershed),
      ExportedData(idUge),
      ExportedData(nameUge),
      ExportedData(idUnderUge),
      ExportedData(nameUnderUge),
      ExportedData(pump),
      ExportedData(occurencePump.map(_.toString), Some("0"), Some("number")),
      ExportedData(repPump),
      ExportedData(counter),
      ExportedData(occurenceCounter.map(_.toString), Some("0"), Some("number")),
      ExportedData(repCounter),
      ExportedData(readingCoefficient.map(_.toString), Some("0.0"), Some("number")),
      ExportedData(estimateOrCount),
      ExportedData(year.map(_.toString), Some("0"), Some("number")),
      ExportedData(volume.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(present),
      ExportedData(if(advancement.isDefined) Some(advancement.get.toString.replace("125", "100") + " %") else None),
      ExportedData(workDepth.map(_.toString)))
  }
}

/**
 * Holds the row parser and the column titles that go with toExportData.
 */
object ExportSurveyConsoData {

  /**
   * Reads the columns by 1-based index, in query order, not export order. Column 1 is read as a
   * non-optional String, so a null survey name makes anorm fail the row. Every other column turns
   * null into None.
   */
  val parser : RowParser[ExportSurveyConsoData] = {
    SqlParser.get[String](1) ~ //surveyName
    SqlParser.get[Option[String]](2) ~ //codification
    SqlParser.get[Option[String]](3) ~ //point
    SqlParser.get[Option[Int]](4) ~ //occurencePoint
    SqlParser.get[Option[String]](5) ~ //pump
    SqlParser.get[Option[Int]](6) ~ //occurencePump
    SqlParser.get[Option[String]](7) ~ //repPump
    SqlParser.get[Option[String]](8) ~ //counter
    SqlParser.get[Option[Int]](9) ~ //occurence counter
    SqlParser.get[Option[String]](10) ~ //repCounter
    SqlParser.get[Option[String]](11) ~ //estimateOrCount
    SqlParser.get[Option[Int]](12) ~ //year
    SqlParser.get[Option[Double]](13) ~ //volume
    SqlParser.get[Option[Double]](14) ~ //readingCoefficient
    SqlParser.get[Option[String]](15) ~ //username
    SqlParser.get[Option[String]](16) ~ //siret
    SqlParser.get[Option[String]](17) ~ //userType
    SqlParser.get[Option[String]](18) ~ //municipalityCode
    SqlParser.get[Option[String]](19) ~ //municipalityName
    SqlParser.get[Option[Double]](20) ~ //x
    SqlParser.get[Option[Double]](21) ~ //y
    SqlParser.get[Option[String]](22) ~ //projectionType
    SqlParser.get[Option[String]](23) ~ //cadastralParcel
    SqlParser.get[Option[String]](24) ~ //parcel
    SqlParser.get[Option[String]](25) ~ //section
    SqlParser.get[Option[String]](26) ~ //watershed
    SqlParser.get[Option[String]](27) ~ //idUge
    SqlParser.get[Option[String]](28) ~ //nameUge
    SqlParser.get[Option[String]](29) ~ //idUnderUge
    SqlParser.get[Option[String]](30) ~ //nameUnderUge
    SqlParser.get[Option[String]](31) ~ //sampleType
    SqlParser.get[Option[String]](32) ~ //sampleNature
    SqlParser.get[Option[String]](33) ~ //present
    SqlParser.get[Option[Int]](34) ~ //advancement
    SqlParser.get[Option[Double]](35) ~ //workDepth
    SqlParser.get[Option[Boolean]](36) ~ //PAM
    SqlParser.get[Option[Boolean]](37) map {
      // The ~ chain nests to the left, so these names bind in column order. Column 36 binds to pam
      // and column 37 to specificPrescriptions. If two adjacent columns with the same type were
      // swapped here, the code would still compile but the values would land in the wrong fields.
      case surveyName~codification~point~occurencePoint~pump~
        occurencePump~repPump~counter~occurenceCounter~repCounter~
        estimateOrCount~year~volume~readingCoefficient~username~
        siret~userType~municipalityCode~municipalityName~x~
        y~projectionType~cadastralParcel~parcel~section~watershed~
        idUge~nameUge~idUnderUge~nameUnderUge~sampleType~
        sampleNature~present~advancement~
        workDepth~pam~specificPrescriptions =>
      // The arguments are positional and follow the field order of the case class. For example,
      // readingCoefficient (column 14) comes before username (column 15), just as in the
      // declaration.
      ExportSurveyConsoData(surveyName, codification, point, occurencePoint, pump,
        occurencePump, repPump, counter, occurenceCounter, repCounter, estimateOrCount,
        year, volume, readingCoefficient, username, siret, userType,
        municipalityCode, municipalityName, x, y, projectionType, cadastralParcel,
        parcel, section, watershed, idUge, nameUge, idUnderUge, nameUnderUge,
        sampleType, sampleNature, present, advancement, workDepth, pam, specificPrescriptions)
    }
  }

  /**
   * Titles in the same order as toExportData. For example, title 5 "ID_Usager" labels
   * codification, and title 27 "%_Affectation_EP" labels repPump. Changing the order here without
   * changing it there would mislabel the columns.
   */
  def getHeaders() : Seq[String] = Seq(
    "Enquête",
    "Type_Usager",
    "Nom_Usager",
    "SIRET",
    "ID_Usager",
    "ID_Point_Prélèvement",
    "PAM",
    "Prescriptions Particulières",
    "Occurrence_Nombre_Usagers_Point",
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
    "Libellé_SUG",
    "ID_EP",
    "Occurrence_EP",
    "%_Affectation_EP",
    "ID_DC",
    "Occurrence_DC",
    "%_Affectation_DC",
    "Coefficient_Lecture_DC",
    "Type_Volume",
    "Année_Réel",
    "Volume_Consommé",
    "Usager_Présent_Enquête",
    "Avancement_Enquête",
    "Profondeur_Ouvrage"
  )
}
