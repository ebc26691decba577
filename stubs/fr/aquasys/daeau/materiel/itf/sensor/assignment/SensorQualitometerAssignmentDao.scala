// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.sensor.assignment

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSensorQualitometerAssignmentDao])
trait SensorQualitometerAssignmentDao {
  /** The assignments to the qualitometer of that id, by date. */
  def getQualitometerAssignements(id: Int): Seq[SensorAssignment]
}

class AnormSensorQualitometerAssignmentDao @Inject()(database: Database) extends SensorQualitometerAssignmentDao {
  def getQualitometerAssignements(id: Int): Seq[SensorAssignment] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM mat_capteurs_situations WHERE typestation = ${StationTypeUtil.StationTypeCode(StationTypeUtil.QUALITY)} AND idstation = $id
          ORDER BY datesituation""".as(SensorAssignment.parser.*)
  }
}
