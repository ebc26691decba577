/*
 * Turns each row of the survey's real-usage query into one flat spreadsheet line. The companion's
 * parser reads the sixty columns into the case class, toExportData turns each field into a cell,
 * and getHeaders gives the titles. The query's select list, the parser's positions, the pattern,
 * the constructor call, toExportData and getHeaders are matched only by position, so adding,
 * removing or moving a column means changing all six together. Numbers become strings before
 * export: year uses format "0", and the nine volumes and tank capacity use "#,##0", all typed
 * "number". Coordinates and work depth are plain strings with no format. The point code is typed
 * "string", and the two booleans go through StringUtil.getBooleanYN.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import util.StringUtil

/**
 * One point of an exploitation declared in the survey (AgriDao.getExportSurveyUsagesReal), with its
 * volumes, usages, pumps, counters, monthly indexes and reservoirs. The fields follow the query's 60
 * select columns, and toExportData and getHeaders keep that order. The index columns are text: one
 * value, or "code : value" pairs joined with ", " when several counters gave one.
 */
case class ExportSurveyUsagesReal(surveyName: Option[String],
                                  year: Option[Int],
                                  codification: Option[String],
                                  name: Option[String],
                                  siret: Option[String],
                                  structureType: Option[String],
                                  point: Option[String],
                                  municipalityCode: Option[String],
                                  municipalityName: Option[String],
                                  location: Option[String],
                                  cadastralParcel: Option[String],
                                  parcel: Option[String],
                                  section: Option[String],
                                  watershed: Option[String],
                                  idUge: Option[String],
                                  nameUge: Option[String],
                                  idUnderUge: Option[String],
                                  nameUnderUge: Option[String],
                                  aquifer: Option[String],
                                  x: Option[Double],
                                  y: Option[Double],
                                  projectionType: Option[String],
                                  sampleType: Option[String],
                                  sampleNature: Option[String],
                                  currentStatus: Option[String],
                                  surveyStatus: Option[String],
                                  requestedVolume: Option[Double],
                                  attributedVolume: Option[Double],
                                  attributedLowWaterVolume: Option[Double],
                                  authorizedVolume: Option[Double],
                                  authorizedLowWaterVolume: Option[Double],
                                  antifreezeVolume: Option[Double],
                                  irrigationVolume: Option[Double],
                                  irrigationLowWaterVolume: Option[Double],
                                  otherVolume: Option[Double],
                                  otherUsages: Option[String],
                                  pumps: Option[String],
                                  repPumps: Option[String],
                                  countersFirstIndex: Option[String],
                                  repCounters: Option[String],
                                  firstIndex: Option[String],
                                  countersJune: Option[String],
                                  indexJune: Option[String],
                                  countersJuly: Option[String],
                                  indexJuly: Option[String],
                                  countersAugust: Option[String],
                                  indexAugust: Option[String],
                                  countersSeptember: Option[String],
                                  indexSeptember: Option[String],
                                  countersOctober: Option[String],
                                  indexOctober: Option[String],
                                  countersLastIndex: Option[String],
                                  lastIndex: Option[String],
                                  tanksIds: Option[String],
                                  tanksTypes: Option[String],
                                  tanksCapacity: Option[Double],
                                  declarationComment: Option[String],
                                  workDepth: Option[Double],
                                  pam: Option[Boolean],
                                  specificPrescriptions: Option[Boolean]) {

  /**
   * One cell per field, in field order: 60 cells, one under each header of getHeaders.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(surveyName),
    ExportedData(year.map(_.toString), Some("0"), Some("number")),
    ExportedData(codification),
    ExportedData(name),
    ExportedData(siret),
    ExportedData(structureType),
    ExportedData(point, None, Some("string")),
    ExportedData(municipalityCode),
    ExportedData(municipalityName),
    ExportedData(location),
    ExportedData(cadastralParcel),
    ExportedData(parcel),
    ExportedData(section),
    ExportedData(watershed),
    ExportedData(idUge),
    ExportedData(nameUge),
    ExportedData(idUnderUge),
    ExportedData(nameUnderUge),
    ExportedData(aquifer),
    ExportedData(x.map(_.toString)),
    ExportedData(y.map(_.toString)),
    ExportedData(projectionType),
    ExportedData(sampleType),
    ExportedData(sampleNature),
    ExportedData(currentStatus),
    ExportedData(surveyStatus),
    ExportedData(requestedVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(attributedVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(attributedLowWaterVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(authorizedVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(authorizedLowWaterVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(antifreezeVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(irrigationVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(irrigationLowWaterVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(otherVolume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(otherUsages),
    ExportedData(pumps),
    ExportedData(repPumps),
    ExportedData(countersFirstIndex),
    ExportedData(repCounters),
    ExportedData(firstIndex),
    ExportedData(countersJune),
    ExportedData(indexJune),
    ExportedData(countersJuly),
    ExportedData(indexJuly),
    ExportedData(countersAugust),
    ExportedData(indexAugust),
    ExportedData(countersSeptember),
    ExportedData(indexSeptember),
    ExportedData(countersOctober),
    ExportedData(indexOctober),
    ExportedData(countersLastIndex),
    ExportedData(lastIndex),
    ExportedData(tanksIds),
    ExportedData(tanksTypes),
    ExportedData(tanksCapacity.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(declarationComment),
    ExportedData(workDepth.map(_.toString)),
    ExportedData(StringUtil.getBooleanYN(pam)),
    ExportedData(StringUtil.getBooleanYN(specificPrescriptions))
  )
}

/**
 * Holds the row parser and the header titles. getHeaders needs no row, so the titles are available
 * even when the query returns no rows.
 */
object ExportSurveyUsagesReal {

  /**
   * Columns are read by 1-based position.
   */
  val parser: RowParser[ExportSurveyUsagesReal] = {
    // Each get reads one column by position and converts it to the given type. Wrapping it in
    // Option makes a NULL become None instead of failing the row. The types must suit the column:
    // position 2 must convert to Int; 20, 21, 27 to 35, 56 and 58 to Double; and 59 and 60 to
    // Boolean. If a column does not convert, Anorm fails the parse of that row. The trailing
    // comments name the field each position feeds. Chaining with ~ builds a left-nested chain of
    // pairs, so the sixty getters form one RowParser whose result is taken apart by the pattern
    // below. For example, if column 27 holds 1200.5, requestedVolume is Some(1200.5), which
    // toExportData sends as "1200.5" with format "#,##0".
    get[Option[String]](1) ~ //surveyName
      get[Option[Int]](2) ~ //year
      get[Option[String]](3) ~ //codification
      get[Option[String]](4) ~ //name
      get[Option[String]](5) ~ //siret
      get[Option[String]](6) ~ //structureType
      get[Option[String]](7) ~ //point
      get[Option[String]](8) ~ //municipalityCode
      get[Option[String]](9) ~ //municipalityName
      get[Option[String]](10) ~ //location
      get[Option[String]](11) ~ //cadastralParcel
      get[Option[String]](12) ~ //parcel
      get[Option[String]](13) ~ //section
      get[Option[String]](14) ~ //watershed
      get[Option[String]](15) ~ //idUge
      get[Option[String]](16) ~ //nameUge
      get[Option[String]](17) ~ //idUnderUge
      get[Option[String]](18) ~ //nameUnderUge
      get[Option[String]](19) ~ //aquifer
      get[Option[Double]](20) ~ //x
      get[Option[Double]](21) ~ //y
      get[Option[String]](22) ~ //projectionType
      get[Option[String]](23) ~ //sampleType
      get[Option[String]](24) ~ //sampleNature
      get[Option[String]](25) ~ //currentStatus
      get[Option[String]](26) ~ //surveyStatus
      get[Option[Double]](27) ~ //requestedVolume
      get[Option[Double]](28) ~ //attributedVolume
      get[Option[Double]](29) ~ //attributedLowWaterVolume
      get[Option[Double]](30) ~ //authorizedVolume
      get[Option[Double]](31) ~ //authorizedLowWaterVolume
      get[Option[Double]](32) ~ //antifreezeVolume
      get[Option[Double]](33) ~ //irrigationVolume
      get[Option[Double]](34) ~ //irrigationLowWaterVolume
      get[Option[Double]](35) ~ //otherVolume
      get[Option[String]](36) ~ //otherUsages
      get[Option[String]](37) ~ //pumps
      get[Option[String]](38) ~ //repPumps
      get[Option[String]](39) ~ //countersFirstIndex
      get[Option[String]](40) ~ //repCounters
      get[Option[String]](41) ~ //firstIndex
      get[Option[String]](42) ~ //countersJune
      get[Option[String]](43) ~ //indexJune
      get[Option[String]](44) ~ //countersJuly
      get[Option[String]](45) ~ //indexJuly
      get[Option[String]](46) ~ //countersAugust
      get[Option[String]](47) ~ //indexAugust
      get[Option[String]](48) ~ //countersSeptember
      get[Option[String]](49) ~ //indexSeptember
      get[Option[String]](50) ~ //countersOctober
      get[Option[String]](51) ~ //indexOctober
      get[Option[String]](52) ~ //countersLastIndex
      get[Option[String]](53) ~ //lastIndex
      get[Option[String]](54) ~ //tanksIds
      get[Option[String]](55) ~ //tanksTypes
      get[Option[Double]](56) ~ //tanksCapacity
      get[Option[String]](57) ~ //declarationComment
      get[Option[Double]](58) ~ //workDepth
      get[Option[Boolean]](59) ~ //pam
      get[Option[Boolean]](60) map { //specificPrescriptions
      // The pattern binds the sixty parsed values by position only, so it must list exactly sixty
      // names in the same order as the gets. The names carry no link to the columns. If two names
      // of different types are swapped, such as year and codification, the constructor call below
      // no longer compiles. If two names of the same type are swapped, such as indexJune and
      // indexJuly, the code still compiles and the two values are quietly exchanged in the export.
      case surveyName ~ year ~ codification ~ name ~ siret ~ structureType ~ point ~ municipalityCode ~
        municipalityName ~ location ~ cadastralParcel ~ parcel ~ section ~ watershed ~ idUge ~ nameUge ~
        idUnderUge ~ nameUnderUge ~ aquifer ~ x ~ y ~ projectionType ~ sampleType ~ sampleNature ~
        currentStatus ~ surveyStatus ~ requestedVolume ~ attributedVolume ~ attributedLowWaterVolume ~
        authorizedVolume ~ authorizedLowWaterVolume ~ antifreezeVolume ~ irrigationVolume ~
        irrigationLowWaterVolume ~ otherVolume ~ otherUsages ~ pumps ~ repPumps ~ countersFirstIndex ~
        repCounters ~ firstIndex ~ countersJune ~ indexJune ~ countersJuly ~ indexJuly ~ countersAugust ~
        indexAugust ~ countersSeptember ~ indexSeptember ~ countersOctober ~ indexOctober ~
        countersLastIndex ~ lastIndex ~ tanksIds ~ tanksTypes ~ tanksCapacity ~ declarationComment ~
        workDepth ~ pam ~ specificPrescriptions =>
        // The bound values are passed by position in the case class's field order, which is also
        // the order toExportData reads them. Because most fields are Option[String], a misplaced
        // argument is usually still accepted by the compiler. Here, too, keep the order identical
        // to the pattern and to getHeaders. For example, putting countersJune after indexJune
        // would print counter codes under "Index_Juin" and index values under "ID_DC_Juin", with
        // no error.
        ExportSurveyUsagesReal(surveyName, year, codification, name, siret, structureType, point,
          municipalityCode, municipalityName, location, cadastralParcel, parcel, section, watershed, idUge,
          nameUge, idUnderUge, nameUnderUge, aquifer, x, y, projectionType, sampleType, sampleNature,
          currentStatus, surveyStatus, requestedVolume, attributedVolume, attributedLowWaterVolume,
          authorizedVolume, authorizedLowWaterVolume, antifreezeVolume, irrigationVolume,
          irrigationLowWaterVolume, otherVolume, otherUsages, pumps, repPumps, countersFirstIndex,
          repCounters, firstIndex, countersJune, indexJune, countersJuly, indexJuly, countersAugust,
          indexAugust, countersSeptember, indexSeptember, countersOctober, indexOctober, countersLastIndex,
          lastIndex, tanksIds, tanksTypes, tanksCapacity, declarationComment, workDepth, pam,
          specificPrescriptions)
    }
  }

  /**
   * The 60 column titles, in the order of toExportData.
   */
  def getHeaders(): Seq[String] = Seq(
    "Enquête",
    "Année",
    "Codification_Usager",
    "Nom_Usager",
    "SIRET",
    "Type_Usager",
    "ID_Point_Prélèvement",
    "Code_INSEE_Commune",
    "NOM_Commune",
    "Localisation",
    "Code_Parcelle",
    "Parcelle",
    "Section",
    "BV",
    "ID_UG",
    "Libellé_UG",
    "ID_SUG",
    "Libellé_SUG",
    "Nappe_Accompagnement",
    "X",
    "Y",
    "Type de projection",
    "Type_Prélèvement",
    "Nature_Prélèvement",
    "Statut_Actuel",
    "Statut_Enquête",
    "Volume_Demandé",
    "Volume_Attribué",
    "Volume_Attribué_Etiage",
    "Volume_Autorisé",
    "Volume_Autorisé_Etiage",
    "Volume_Antigel",
    "Volume_Irrigation",
    "Volume_Irrigation_Etiage",
    "Volume_Autres_Usages",
    "Autres_Usages",
    "ID_EP",
    "%_Affectation_EP",
    "ID_DC_Premier_Index",
    "%_Affectation_DC",
    "Premier_Index",
    "ID_DC_Juin",
    "Index_Juin",
    "ID_DC_Juillet",
    "Index_Juillet",
    "ID_DC_Août",
    "Index_Août",
    "ID_DC_Septembre",
    "Index_Septembre",
    "ID_DC_Octobre",
    "Index_Octobre",
    "ID_DC_Dernier_Index",
    "Dernier_Index",
    "ID_Retenues",
    "Types_Retenues",
    "Capacité_Retenues",
    "Commentaires_Déclaration",
    "Profondeur_Ouvrage",
    "PAM",
    "Prescriptions Particulières"
  )
}
