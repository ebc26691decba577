// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.sensor.assignment

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSensorPiezometerAssignmentDao])
trait SensorPiezometerAssignmentDao {
  /** The assignments to the piezometer of that id, by date. */
  def getPiezometerAssignements(id: Int): Seq[SensorAssignment]
}

class AnormSensorPiezometerAssignmentDao @Inject()(database: Database) extends SensorPiezometerAssignmentDao {
  def getPiezometerAssignements(id: Int): Seq[SensorAssignment] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM mat_capteurs_situations WHERE typestation = ${StationTypeUtil.StationTypeCode(StationTypeUtil.PIEZOMETRY)} AND idstation = $id
          ORDER BY datesituation""".as(SensorAssignment.parser.*)
  }
}
