// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.distribution_unit.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

/** A distribution unit (UDI): a row of aep_udi. */
case class DistributionUnit(code: String, name: Option[String])

@ImplementedBy(classOf[AnormDistributionUnitDao])
trait DistributionUnitDao {
  /** The unit of that code (identifiant). */
  def get(code: String): Option[DistributionUnit]
}

class AnormDistributionUnitDao @Inject()(database: Database) extends DistributionUnitDao {
  def get(code: String): Option[DistributionUnit] = database.withConnection { implicit c =>
    SQL"SELECT identifiant, nom FROM aep_udi WHERE identifiant = $code LIMIT 1"
      .as(SqlParser.get[String]("identifiant") ~ SqlParser.get[Option[String]]("nom") map { case id ~ name => DistributionUnit(id, name) } singleOpt)
  }
}
