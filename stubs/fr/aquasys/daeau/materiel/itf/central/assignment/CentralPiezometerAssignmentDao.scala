// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.central.assignment

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCentralPiezometerAssignmentDao])
trait CentralPiezometerAssignmentDao {
  /** The assignments to the piezometer of that id, by date. */
  def getPiezometerAssignements(id: Int): Seq[CentralAssignment]
}

class AnormCentralPiezometerAssignmentDao @Inject()(database: Database) extends CentralPiezometerAssignmentDao {
  def getPiezometerAssignements(id: Int): Seq[CentralAssignment] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM mat_centrales_situations WHERE typestation = ${StationTypeUtil.StationTypeCode(StationTypeUtil.PIEZOMETRY)} AND idstation = $id
          ORDER BY datesituation""".as(CentralAssignment.parser.*)
  }
}
