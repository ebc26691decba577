// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.managementUnits.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A management unit: a row of aep_uge. */
case class ManagementUnit(id: Int, code: Option[String], name: Option[String])

object ManagementUnit {
  val parser: RowParser[ManagementUnit] = get[Int]("codeuge") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") map {
    case id ~ code ~ name => ManagementUnit(id, code, name)
  }
}

@ImplementedBy(classOf[AnormManagementUnitsDao])
trait ManagementUnitsDao {
  def getManagementUnit(id: Int): Option[ManagementUnit]
}

class AnormManagementUnitsDao @Inject()(database: Database) extends ManagementUnitsDao {
  def getManagementUnit(id: Int): Option[ManagementUnit] = database.withConnection { implicit c =>
    SQL"SELECT codeuge, identifiant, nom FROM aep_uge WHERE codeuge = $id LIMIT 1".as(ManagementUnit.parser.singleOpt)
  }
}
