// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.hydrometry.chronic

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.MeasureUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A measure of a hydrometric station of a data type (a row of hydrometrie_chroniques), with its status and qualification. */
case class HydroChronicMeasure(stationId: Int, typeId: Int, date: DateTime, value: Option[Double], status: Option[Int] = None,
                              qualification: Option[Int] = None) {
  /** The row of an export: code, name, date, value, the type, status, qualification, and no initial point. */
  def toExportData(code: String, name: String, dataTypeName: String, withCodes: Boolean): Seq[ExportedData] =
    Seq(ExportedData(Some(code), None, Some("string")), ExportedData(Some(name)),
      ExportedData(Some(date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
      ExportedData(value.map(_.toString), Some("0.000"), Some("number")), ExportedData(Some(dataTypeName)),
      ExportedData(status.flatMap(MeasureUtil.statusLabels.get)), ExportedData(qualification.flatMap(MeasureUtil.qualificationLabels.get)),
      ExportedData(None)) ++
      (if (withCodes) Seq(ExportedData(status.map(_.toString)), ExportedData(qualification.map(_.toString)), ExportedData(None)) else Nil)
}

object HydroChronicMeasure {
  val parser: RowParser[HydroChronicMeasure] = get[Int]("codestation") ~ get[Int]("typeid") ~ get[DateTime]("datemesure") ~
    get[Option[Double]]("valeur") ~ get[Option[Int]]("statut") ~ get[Option[Int]]("qualification") map {
    case id ~ typeId ~ date ~ value ~ status ~ qualification => HydroChronicMeasure(id, typeId, date, value, status, qualification)
  }
}

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  /** The measures of that type between the dates (both optional, inclusive), by date. */
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[HydroChronicMeasure]
}

class AnormHydroChronicDao @Inject()(database: Database) extends HydroChronicDao {
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[HydroChronicMeasure] =
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM hydrometrie_chroniques WHERE codestation = $stationId AND typeid = $typeId
              AND datemesure >= ${MeasureUtil.from(startDate)} AND datemesure <= ${MeasureUtil.to(endDate)}
            ORDER BY datemesure""".as(HydroChronicMeasure.parser.*)
    }
}
