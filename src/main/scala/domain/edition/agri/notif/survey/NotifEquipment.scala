/*
 * Holds 23 optional text and numeric values as one immutable record, with a companion object that
 * reads it from an SQL result row through Anorm and converts it to and from JSON through Play
 * JSON.
 */
package domain.edition.agri.notif.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm._
import anorm.SqlParser.get
import play.api.libs.json._

/**
 * Every field defaults to None, so callers can build a partial record by naming only the fields
 * they know.
 */
case class NotifEquipment(numberUP: Option[String] = None,
                          numberPP: Option[String] = None,
                          namePP: Option[String] = None,
                          sampleTypeAndNature: Option[String] = None,
                          flowAllowed: Option[Double] = None,
                          totalVolumeAllowed: Option[Double] = None,
                          totalVolumeAllowedEtiage: Option[Double] = None,
                          cityInstallation: Option[String] = None,
                          parcelInstallation: Option[String] = None,
                          resourceOrFlow: Option[String] = None,
                          ariditySector: Option[String] = None,
                          uge: Option[String] = None,
                          subUge: Option[String] = None,
                          usages: Option[String] = None,
                          cultures: Option[String] = None,
                          irrigatedArea: Option[Double] = None,
                          irrigatedAreaAll: Option[String] = None,
                          irrigationModes: Option[String] = None,
                          tanksId: Option[String] = None,
                          tanksType: Option[String] = None,
                          capacity: Option[Double] = None,
                          sharedLabel: Option[String] = None,
                          usagesMonths: Option[String] = None)

object NotifEquipment {
  /**
   * Jsonx derives the Format from the field names, so renaming a field changes its JSON key.
   */
  implicit val format: Format[NotifEquipment] = Jsonx.formatCaseClass[NotifEquipment]

  implicit val parser: RowParser[NotifEquipment] = {
    // Anorm column indexes start at 1, so column 1 fills the first field; the trailing comments
    // count the same positions from 0. Columns are read by position, so the query must select them
    // in exactly this order, with columns 5, 6, 7, 16 and 21 numeric. A SQL NULL becomes None.
    get[Option[String]](1) ~ // 0
      get[Option[String]](2) ~ // 1
      get[Option[String]](3) ~ // 2
      get[Option[String]](4) ~ // 3
      get[Option[Double]](5) ~ // 4
      get[Option[Double]](6) ~ // 5
      get[Option[Double]](7) ~ // 6
      get[Option[String]](8) ~ // 7
      get[Option[String]](9) ~ // 8
      get[Option[String]](10) ~ // 9
      get[Option[String]](11) ~ // 10
      get[Option[String]](12) ~ // 11
      get[Option[String]](13) ~ // 12
      get[Option[String]](14) ~ // 13
      get[Option[String]](15) ~ // 14
      get[Option[Double]](16) ~ // 15
      get[Option[String]](17) ~ // 16
      get[Option[String]](18) ~ // 17
      get[Option[String]](19) ~ // 18
      get[Option[String]](20) ~ // 19
      get[Option[Double]](21) ~ // 20
      get[Option[String]](22) ~ // 21
      get[Option[String]](23) map { // 22
      // The ~ pattern unpacks the chained results left to right. The order of these names must
      // match the column order above, because many neighbours share the same Option type and a
      // swap would still compile.
      case numberUP ~ numberPP ~ namePP ~ sampleTypeAndNature ~ flowAllowed ~ totalVolumeAllowed ~ totalVolumeAllowedEtiage ~ cityInstallation ~ parcelInstallation ~ resourceOrFlow ~ ariditySector ~ uge ~ subUge ~ usages ~ cultures ~ irrigatedArea ~ irrigatedAreaAll ~ irrigationModes ~ tanksId ~ tanksType ~ capacity ~ sharedLabel ~ usagesMonths =>
        // Arguments are passed by position in declaration order, so this list must follow the case
        // class fields.
        NotifEquipment(numberUP, numberPP, namePP, sampleTypeAndNature, flowAllowed, totalVolumeAllowed, totalVolumeAllowedEtiage, cityInstallation, parcelInstallation, resourceOrFlow, ariditySector, uge, subUge, usages, cultures, irrigatedArea, irrigatedAreaAll, irrigationModes, tanksId, tanksType, capacity, sharedLabel, usagesMonths)
    }
  }
}
