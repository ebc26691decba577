// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.materiel.itf.central.assignment

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCentralQualitometerAssignmentDao])
trait CentralQualitometerAssignmentDao {
  /** The assignments to the qualitometer of that id, by date. */
  def getQualitometerAssignements(id: Int): Seq[CentralAssignment]
}

class AnormCentralQualitometerAssignmentDao @Inject()(database: Database) extends CentralQualitometerAssignmentDao {
  def getQualitometerAssignements(id: Int): Seq[CentralAssignment] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM mat_centrales_situations WHERE typestation = ${StationTypeUtil.StationTypeCode(StationTypeUtil.QUALITY)} AND idstation = $id
          ORDER BY datesituation""".as(CentralAssignment.parser.*)
  }
}
