// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.pluviometry.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.MeasureUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A measure of a pluviometric station of a data type (a row of pluviometrie_chroniques), with its status and qualification. */
case class PluvioChronicMeasure(stationId: Int, typeId: Int, date: DateTime, value: Option[Double], status: Option[Int] = None,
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

object PluvioChronicMeasure {
  val parser: RowParser[PluvioChronicMeasure] = get[Int]("codestation") ~ get[Int]("typeid") ~ get[DateTime]("datemesure") ~
    get[Option[Double]]("valeur") ~ get[Option[Int]]("statut") ~ get[Option[Int]]("qualification") map {
    case id ~ typeId ~ date ~ value ~ status ~ qualification => PluvioChronicMeasure(id, typeId, date, value, status, qualification)
  }
}

@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  /** The measures of that type between the dates (both optional, inclusive), by date. */
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PluvioChronicMeasure]
}

class AnormPluvioChronicDao @Inject()(database: Database) extends PluvioChronicDao {
  def getMeasures(stationId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PluvioChronicMeasure] =
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM pluviometrie_chroniques WHERE codestation = $stationId AND typeid = $typeId
              AND datemesure >= ${MeasureUtil.from(startDate)} AND datemesure <= ${MeasureUtil.to(endDate)}
            ORDER BY datemesure""".as(PluvioChronicMeasure.parser.*)
    }
}
