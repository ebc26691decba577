/*
 * Reads agency survey rows from SQL into a 57-field record, serialises them to JSON, and turns
 * them into spreadsheet-style export rows. The companion's positional parser builds each
 * ExportAgencySurvey from result columns 1 to 57. toExportData then emits one ExportedData cell
 * per field, some with a format pattern and a type hint. getHeaders supplies the matching column
 * titles. The same field order is repeated in the case class, the parser, the pattern match,
 * toExportData and getHeaders, so adding, removing or moving a field means editing all five in
 * step.
 */
package domain.agence

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import ai.x.play.json.implicits.optionWithNull
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Every field is optional, so any nullable column maps to None rather than failing the row. The
 * numeric fields stay Double or Int here and only become strings when exported.
 */
case class ExportAgencySurvey(recipientInstitution: Option[String], relevantInstitution: Option[String],
                              counterNum: Option[Int], socialReason: Option[String],
                              siret: Option[String], mainCollectionPoint: Option[String],
                              counterRef: Option[String], counterRefRempl: Option[String], designationWork: Option[String],
                              city: Option[String], natureResource: Option[String], usage: Option[String], startIndex: Option[Double],
                              endIndex: Option[Double], volume: Option[Double], incident: Option[String],
                              stopDate: Option[DateTime], stopIndex: Option[Double], resumptionDate: Option[String],
                              resumptionIndex: Option[Double], estimatedVol: Option[Double], passage_0: Option[String],
                              noserie: Option[String], brand: Option[String], deviceType: Option[String], validationDateAgency: Option[String],
                              dateInstallationReview: Option[String], verificationType: Option[String], dateInstallationNextReview: Option[String],
                              readingCoefficient: Option[Double], installationFlow: Option[Double],
                              characteristicsMeter10: Option[String], characteristicsMeter11: Option[String], effectiveFlow: Option[Double],
                              characteristicsMeter13: Option[String],
                              sprayIrrigation: Option[Double], otherMethodIrrigation: Option[Double], gravityIrrigation: Option[Double],
                              characteristicActivity4: Option[String], estimatedVolume: Option[String], antifreezeVolume: Option[Double],
                              characteristicActivity7: Option[String], characteristicActivity8: Option[String], characteristicActivity9: Option[String],
                              authorizedVolume: Option[String], sau: Option[String],
                              informationCompl3: Option[String], informationPump: Option[String], informationPoint: Option[String],
                              informationFolder: Option[String], code_OUGC: Option[String], descrIncident: Option[String], advancement: Option[String],
                              informativeCounter: Option[String], x: Option[Double], y: Option[Double], projectionType: Option[String]) {
  /**
   * Returns 57 cells in the same order as getHeaders, so cell i sits under header i. Numeric
   * fields are converted with toString and tagged with the "number" type. Counts and indexes use
   * "#,##0", flows and irrigation values use "#,##0.0", and counterNum uses "0".
   * mainCollectionPoint is tagged "string" even though it is text, which keeps its type explicit.
   * stopDate is the only DateTime and is rendered as day/month/year text. Fields passed without a
   * pattern or type are left to ExportedData's defaults.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(this.recipientInstitution),
    ExportedData(this.relevantInstitution),
    ExportedData(this.counterNum map(_.toString), Some("0"), Some("number")),
    ExportedData(this.socialReason),
    ExportedData(this.siret),
    ExportedData(this.mainCollectionPoint, None, Some("string")),
    ExportedData(this.counterRef),
    ExportedData(this.counterRefRempl),
    ExportedData(this.designationWork),
    ExportedData(this.city),
    ExportedData(this.natureResource),
    ExportedData(this.usage),
    ExportedData(this.startIndex map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.endIndex map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.volume map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.incident), ExportedData(this.stopDate map(_.toString("dd/MM/yyyy"))),
    ExportedData(this.stopIndex map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.resumptionDate),
    ExportedData(this.resumptionIndex map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.estimatedVol map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.passage_0), ExportedData(this.noserie), ExportedData(this.brand), ExportedData(this.deviceType),
    ExportedData(this.validationDateAgency), ExportedData(this.dateInstallationReview), ExportedData(this.verificationType), ExportedData(this.dateInstallationNextReview),
    ExportedData(this.readingCoefficient map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.installationFlow map(_.toString), Some("#,##0.0"), Some("number")),
    ExportedData(this.characteristicsMeter10), ExportedData(this.characteristicsMeter11),
    ExportedData(this.effectiveFlow map(_.toString), Some("#,##0.0"), Some("number")),
    ExportedData(this.characteristicsMeter13),
    ExportedData(this.sprayIrrigation map(_.toString), Some("#,##0.0"), Some("number")),
    ExportedData(this.otherMethodIrrigation map(_.toString), Some("#,##0.0"), Some("number")),
    ExportedData(this.gravityIrrigation map(_.toString), Some("#,##0.0"), Some("number")),
    ExportedData(this.characteristicActivity4), ExportedData(this.estimatedVolume),
    ExportedData(this.antifreezeVolume map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(this.characteristicActivity7), ExportedData(this.characteristicActivity8), ExportedData(this.characteristicActivity9),
    ExportedData(this.authorizedVolume), ExportedData(this.sau),
    ExportedData(this.informationCompl3), ExportedData(this.informationPump), ExportedData(this.informationPoint),
    ExportedData(this.informationFolder), ExportedData(this.code_OUGC), ExportedData(this.descrIncident),
    ExportedData(Some(this.advancement.getOrElse("").replace("125", "100"))),
    ExportedData(this.informativeCounter),
    ExportedData(this.x map(_.toString)),
    ExportedData(this.y map(_.toString)),
    ExportedData(this.projectionType)
  )
}

/**
 * Companion that keeps the JSON format, the SQL row parser and the export headers next to the
 * field list they all depend on.
 */
object ExportAgencySurvey {
  /**
   * Jsonx.formatCaseClass is used because the class has more than 22 fields, and Play's standard
   * Json.format macro cannot handle that many. The imported implicits, including the Option
   * handling and the DateTime formats, are resolved while this format is derived.
   */
  implicit val exportAgencySurveyFormat: Format[ExportAgencySurvey] = Jsonx.formatCaseClass[ExportAgencySurvey]

  import anorm.SqlParser.get
  import anorm.~

  // columns are read by position, in the order of the case class fields
  val parser = {
    // The integer passed to get is a 1-based column position, so the query's select list must
    // return its columns in exactly the case class order. For example, column 17 must be the stop
    // date, because it is read as Option[DateTime]. A result with fewer columns, or with a type
    // that cannot convert at some position, makes the parse fail for that row.
    get[Option[String]](1) ~
    get[Option[String]](2) ~
    get[Option[Int]](3) ~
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
    get[Option[Double]](15) ~
    get[Option[String]](16) ~
    get[Option[DateTime]](17) ~
    get[Option[Double]](18) ~
    get[Option[String]](19) ~
    get[Option[Double]](20) ~
    get[Option[Double]](21) ~
    get[Option[String]](22) ~
    get[Option[String]](23) ~
    get[Option[String]](24) ~
    get[Option[String]](25) ~
    get[Option[String]](26) ~
    get[Option[String]](27) ~
    get[Option[String]](28) ~
    get[Option[String]](29) ~
    get[Option[Double]](30) ~
    get[Option[Double]](31) ~
    get[Option[String]](32) ~
    get[Option[String]](33) ~
    get[Option[Double]](34) ~
    get[Option[String]](35) ~
    get[Option[Double]](36) ~
    get[Option[Double]](37) ~
    get[Option[Double]](38) ~
    get[Option[String]](39) ~
    get[Option[String]](40) ~
    get[Option[Double]](41) ~
    get[Option[String]](42) ~
    get[Option[String]](43) ~
    get[Option[String]](44) ~
    get[Option[String]](45) ~
    get[Option[String]](46) ~
    get[Option[String]](47) ~
    get[Option[String]](48) ~
    get[Option[String]](49) ~
    get[Option[String]](50) ~
    get[Option[String]](51) ~
    get[Option[String]](52) ~
    get[Option[String]](53) ~
    get[Option[String]](54) ~
    get[Option[Double]](55) ~
    get[Option[Double]](56) ~
    get[Option[String]](57) map {
      // The tilde chain nests to the left, so this pattern binds the 57 values purely by position.
      // The local names only document the intent: renaming one changes nothing, but dropping or
      // inserting one shifts every binding after it.
      case recipientInstitution ~ relevantInstitution ~ counterNum ~ socialReason ~
        siret ~ mainCollectionPoint ~ counterRef ~ counterRefRempl ~ designationWork ~
        city ~ natureResource ~ usage ~ startIndex ~ endIndex ~ volume ~
        incident ~ stopDate ~ stopIndex ~ resumptionDate ~ resumptionIndex ~
        estimatedVol ~ passage_0 ~ noserie ~ brand ~ deviceType ~ validationDateAgency ~
        dateInstallationReview ~ verificationType ~ dateInstallationNextReview ~ readingCoefficient ~ installationFlow ~
        characteristicsMeter10 ~ characteristicsMeter11 ~ effectiveFlow ~ characteristicsMeter13 ~
        sprayIrrigation ~ otherMethodIrrigation ~ gravityIrrigation ~ characteristicActivity4 ~
        estimatedVolume ~ antifreezeVolume ~ characteristicActivity7 ~ characteristicActivity8 ~
        characteristicActivity9 ~ authorizedVolume ~ sau ~ informationCompl3 ~
        informationPump ~ informationPoint ~ informationFolder ~ code_OUGC ~
        descrIncident ~ advancement ~ informativeCounter ~ x ~ y ~ projectionType =>
        // The constructor arguments are also positional. The compiler catches a swap between
        // differently typed fields, such as a Double and a String. It does not catch a swap
        // between two adjacent Option[String] fields like counterRef and counterRefRempl, which
        // would silently put data in the wrong column.
        ExportAgencySurvey(
          recipientInstitution, relevantInstitution, counterNum, socialReason, siret, mainCollectionPoint,
          counterRef, counterRefRempl, designationWork, city, natureResource, usage, startIndex, endIndex,
          volume, incident, stopDate, stopIndex, resumptionDate, resumptionIndex, estimatedVol,
          passage_0, noserie, brand, deviceType, validationDateAgency, dateInstallationReview,
          verificationType, dateInstallationNextReview, readingCoefficient, installationFlow, characteristicsMeter10, characteristicsMeter11,
          effectiveFlow, characteristicsMeter13, sprayIrrigation, otherMethodIrrigation, gravityIrrigation, characteristicActivity4,
          estimatedVolume, antifreezeVolume, characteristicActivity7, characteristicActivity8, characteristicActivity9, authorizedVolume,
          sau, informationCompl3, informationPump, informationPoint, informationFolder, code_OUGC,
          descrIncident, advancement, informativeCounter, x, y,
          projectionType)
    }
  }

  /**
   * There are 57 titles, one per toExportData cell and in the same order. A header added here
   * without a matching cell, or the other way round, misaligns every column after it. The labels
   * are in French and several keep the raw field wording, such as "passage_0", "sau" and
   * "Compteur_informatif".
   */
  def getHeaders(): Seq[String] = Seq(
    "Etablissement destinataire", "Etablissement concerné", "Numéro compteur", "Raison sociale", "Siret", "Point de prélèvement principal", "Référence compteur", "Référence compteur remplacement", "Désignation ouvrage", "Commune",
    "Nature de la ressource", "Usage", "Index début", "Index fin", "Volume", "Incident", "Date arrêt", "Index arrêt", "Date de reprise", "Index de reprise", "Vol estimé", "passage_0",
    "Numéro série", "Marque", "Type dispositif", "Date validation agence", "Date révision pose", "Type de vérification", "Date prochaine vérification", "Coefficient de lecture", "Débit installation", "Caractéristiques compteur 10",
    "Caractéristiques compteur 11", "Débit efficace", "Caractéristiques compteur 13", "Irrigation aspersion", "Autre procédé d'irrigation", "Irrigation gravitaire", "Caractéristiques activité 4", "Volume estimé", "Volume antigel",
    "Caractéristiques activité 7", "Caractéristiques activité 8", "Caractéristiques activité 9", "Volume autorisé", "sau", "Renseignement complémentaire 3",
    "Renseignement pompe", "Renseignement point", "Renseignement dossier", "Codification du dossier", "Description incident", "Avancement", "Compteur_informatif", "X Point",
    "Y Point", "Type de projection")
}
