/*
 * Holds one record of pump, counter and parcel data as seventeen optional fields, with a JSON
 * format and an Anorm row parser. The parser reads columns 1 to 17 by position, so any query used
 * with it must select its columns in the same order as the constructor's parameters. Every field
 * defaults to None, so construction never fails for lack of a value.
 */
package domain.edition.agri.notif.survey
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class EditionNotifRepartition(numberPP: Option[String] = None,
                                   namePP: Option[String] = None,
                                   cityPP:  Option[String] = None,
                                   pumpId:  Option[String] = None,
                                   pumpNature:  Option[String] = None,
                                   pumpCategory:  Option[String] = None,
                                   pumpFlow:  Option[String] = None,
                                   parcelInstallation:  Option[String] = None,
                                   pumpRepartition:  Option[String] = None,
                                   counterId:  Option[String] = None,
                                   counterType:  Option[String] = None,
                                   counterInstYear:  Option[String] = None,
                                   counterLectCoeff: Option[Double] = None,
                                   counterRepartition:  Option[String] = None,
                                   codecommune:  Option[String] = None,
                                   parcelle:  Option[String] = None,
                                   section:  Option[String] = None
                                  )

object EditionNotifRepartition {
  /**
   * The format is derived from the case class fields, so renaming a field also renames its JSON
   * key.
   */
  implicit val format: Format[EditionNotifRepartition] = Jsonx.formatCaseClass[EditionNotifRepartition]
  // columns are read by position, in field order
  implicit val parser: RowParser[EditionNotifRepartition] = {
      // Anorm positions start at 1. A SQL NULL yields None, but a column that can't be converted
      // to the requested type makes the row fail to parse. Column 13 is the only one read as
      // Double, which matches counterLectCoeff.
      get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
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
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17)  map {
      // The ~ chain nests to the left, so this pattern binds the values in the order they were
      // parsed. Sixteen of them are strings, so swapping two names here or in the next line would
      // still compile but put data in the wrong field.
      case     numberPP ~ namePP ~ cityPP ~ pumpId ~ pumpNature ~ pumpCategory ~ pumpFlow ~ parcelInstallation ~ pumpRepartition ~ counterId ~ counterType ~ counterInstYear ~ counterLectCoeff ~ counterRepartition ~ codecommune ~ parcelle ~ section =>
      EditionNotifRepartition(    numberPP,    namePP,    cityPP,    pumpId,    pumpNature,    pumpCategory,    pumpFlow,    parcelInstallation,    pumpRepartition,    counterId,    counterType,    counterInstYear,    counterLectCoeff,    counterRepartition,    codecommune,    parcelle,    section    )
    }
  }
}
