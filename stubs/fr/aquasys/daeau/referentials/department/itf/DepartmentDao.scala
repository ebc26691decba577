// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.department.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.department.model.Department
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormDepartmentDao])
trait DepartmentDao {
  def getAll: Seq[Department]
}

class AnormDepartmentDao @Inject()(database: Database) extends DepartmentDao {
  def getAll: Seq[Department] = database.withConnection { implicit c =>
    SQL"SELECT code, nom FROM departements ORDER BY code".as(Department.parser.*)
  }
}
