/*
 * Carries one row of a survey's consumption export from the database to the file. The companion's
 * parser reads the row by column position, toExportData lays the fields out as cells, and
 * getHeaders gives the titles. A column added, removed or moved must therefore change the query,
 * the parser, the cells and the titles together, or values end up under the wrong title. Most
 * cells are plain text. year is a "number" with format "0", measure a "number" with "#,##0", and
 * readingCoefficient a "number" with "0.0". point is typed "string", the two dates are written as
 * dd/MM/yyyy text, and the two booleans go through StringUtil.getBooleanYN.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import org.joda.time.DateTime
import util.StringUtil

/**
 * One reading of a pump or counter of the survey's declared points (AgriDao.getExportSurveyConsosAll).
 * The fields follow the query's 34 select columns, and toExportData and getHeaders keep that order.
 */
case class ExportConsumptionSurvey(surveyName: Option[String],
                                   year: Option[Int],
                                   structureType: Option[String],
                                   name: Option[String],
                                   siret: Option[String],
                                   codification: Option[String],
                                   point: Option[String],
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
                                   pump: Option[String],
                                   counter: Option[String],
                                   measureType: Option[String],
                                   measureDate: Option[DateTime],
                                   measureEndDate: Option[DateTime],
                                   measure: Option[Double],
                                   readingCoefficient: Option[Double],
                                   repPump: Option[String],
                                   repCounter: Option[String],
                                   workDepth: Option[Double],
                                   pam: Option[Boolean],
                                   specificPrescriptions: Option[Boolean]) {

  /**
   * One cell per field, in field order: 34 cells, one under each header of getHeaders.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(surveyName),
    ExportedData(year.map(_.toString), Some("0"), Some("number")),
    ExportedData(structureType),
    ExportedData(name),
    ExportedData(siret),
    ExportedData(codification),
    ExportedData(point, None, Some("string")),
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
    ExportedData(counter),
    ExportedData(measureType),
    ExportedData(measureDate.map(_.toString("dd/MM/yyyy"))),
    ExportedData(measureEndDate.map(_.toString("dd/MM/yyyy"))),
    ExportedData(measure.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(readingCoefficient.map(_.toString), Some("0.0"), Some("number")),
    ExportedData(repPump),
    ExportedData(repCounter),
    ExportedData(workDepth.map(_.toString)),
    ExportedData(StringUtil.getBooleanYN(pam)),
    ExportedData(StringUtil.getBooleanYN(specificPrescriptions))
  )
}

/**
 * Holds the parser and the titles outside the case class, so a caller can build the header row
 * before, or without, any parsed instance.
 */
object ExportConsumptionSurvey {

  /**
   * Columns are read by 1-based position: the query selects several columns under the same name
   * (libelle, nom) and some without a name.
   */
  val parser: RowParser[ExportConsumptionSurvey] = {
    // Index 1 is the first selected column. Every read is an Option, so a SQL NULL becomes None
    // instead of failing. A value that cannot convert to the read type, for example text at
    // position 2 for year, fails the parse of the whole row. A query returning fewer than 34
    // columns fails the parse the same way. Positions 26 and 27 are read as Joda DateTime, and 33
    // and 34 as Boolean.
    get[Option[String]](1) ~ //surveyName
      get[Option[Int]](2) ~ //year
      get[Option[String]](3) ~ //structureType
      get[Option[String]](4) ~ //name
      get[Option[String]](5) ~ //siret
      get[Option[String]](6) ~ //codification
      get[Option[String]](7) ~ //point
      get[Option[String]](8) ~ //sampleType
      get[Option[String]](9) ~ //sampleNature
      get[Option[String]](10) ~ //municipalityCode
      get[Option[String]](11) ~ //municipalityName
      get[Option[Double]](12) ~ //x
      get[Option[Double]](13) ~ //y
      get[Option[String]](14) ~ //projectionType
      get[Option[String]](15) ~ //cadastralParcel
      get[Option[String]](16) ~ //parcel
      get[Option[String]](17) ~ //section
      get[Option[String]](18) ~ //watershed
      get[Option[String]](19) ~ //idUge
      get[Option[String]](20) ~ //nameUge
      get[Option[String]](21) ~ //idUnderUge
      get[Option[String]](22) ~ //nameUnderUge
      get[Option[String]](23) ~ //pump
      get[Option[String]](24) ~ //counter
      get[Option[String]](25) ~ //measureType
      get[Option[DateTime]](26) ~ //measureDate
      get[Option[DateTime]](27) ~ //measureEndDate
      get[Option[Double]](28) ~ //measure
      get[Option[Double]](29) ~ //readingCoefficient
      get[Option[String]](30) ~ //repPump
      get[Option[String]](31) ~ //repCounter
      get[Option[Double]](32) ~ //workDepth
      get[Option[Boolean]](33) ~ //pam
      get[Option[Boolean]](34) map { //specificPrescriptions
      // The pattern takes the 34 values back out of the ~ chain in the order they were read. The
      // bound names here, not the trailing comments above, decide which value goes to which field,
      // so two swapped bindings of the same type mismatch without any error.
      case surveyName ~ year ~ structureType ~ name ~ siret ~ codification ~ point ~ sampleType ~ sampleNature ~
        municipalityCode ~ municipalityName ~ x ~ y ~ projectionType ~ cadastralParcel ~ parcel ~ section ~
        watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ pump ~ counter ~ measureType ~ measureDate ~
        measureEndDate ~ measure ~ readingCoefficient ~ repPump ~ repCounter ~ workDepth ~ pam ~ specificPrescriptions =>
        // The arguments go by position into the case class, whose field order is also the cell
        // order of toExportData. Swapping two same-typed arguments here compiles fine but puts
        // each value under the other's header.
        ExportConsumptionSurvey(surveyName, year, structureType, name, siret, codification, point, sampleType, sampleNature,
          municipalityCode, municipalityName, x, y, projectionType, cadastralParcel, parcel, section,
          watershed, idUge, nameUge, idUnderUge, nameUnderUge, pump, counter, measureType, measureDate,
          measureEndDate, measure, readingCoefficient, repPump, repCounter, workDepth, pam, specificPrescriptions)
    }
  }

  /**
   * The 34 column titles, in the order of toExportData.
   */
  def getHeaders(): Seq[String] = Seq(
    "Enquête",
    "Année",
    "Type_Usager",
    "Nom_Usager",
    "SIRET",
    "ID_Usager",
    "ID_Point_Prélèvement",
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
    "ID_DC",
    "Type_Mesure",
    "Date_Mesure",
    "Date_Fin_Mesure",
    "Mesure",
    "Coefficient_Lecture_DC",
    "%_Affectation_EP",
    "%_Affectation_DC",
    "Profondeur_Ouvrage",
    "PAM",
    "Prescriptions Particulières"
  )
}
