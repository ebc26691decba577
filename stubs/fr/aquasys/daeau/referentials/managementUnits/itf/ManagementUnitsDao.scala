// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.managementUnits.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.managementUnits.model.ManagementUnit
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormManagementUnitsDao])
trait ManagementUnitsDao {
  def getAllManagementUnits: Seq[ManagementUnit]

  /** The management unit of that code, or None. */
  def getManagementUnitWC(managementCode: Int)(implicit c: Connection): Option[ManagementUnit]

  /** The management unit of that code, or None. */
  def getManagementUnit(managementCode: Int): Option[ManagementUnit]
}

class AnormManagementUnitsDao @Inject()(database: Database) extends ManagementUnitsDao {
  def getAllManagementUnits: Seq[ManagementUnit] = database.withConnection { implicit c =>
    SQL"SELECT * FROM aep_uge ORDER BY codeuge".as(ManagementUnit.parser.*)
  }

  def getManagementUnitWC(managementCode: Int)(implicit c: Connection): Option[ManagementUnit] =
    SQL"SELECT * FROM aep_uge WHERE codeuge = $managementCode LIMIT 1".as(ManagementUnit.parser.singleOpt)

  def getManagementUnit(managementCode: Int): Option[ManagementUnit] = database.withConnection(implicit c => getManagementUnitWC(managementCode))
}
