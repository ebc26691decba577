// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A data type of the measures (a row of parametrage_data), and whether its chronicle is monitored like the level's (-1). */
case class DataType(id: Double, monitoringChronicle: Option[Boolean])

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  /** The data types of the piezometers (those of the project SIES, as the project's own SQL reads them). */
  def getPiezoDataTypes(): Seq[DataType]
}

class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {
  def getPiezoDataTypes(): Seq[DataType] = database.withConnection { implicit c =>
    SQL"SELECT id, suivichronique FROM parametrage_data WHERE projet = 'SIES' ORDER BY id"
      .as(get[Double]("id") ~ get[Option[Boolean]]("suivichronique") map {
        case id ~ monitored => DataType(id, monitored)
      } *)
  }
}
