// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.cultures.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.cultures.model.CultureVentilation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCulturesVentilationDao])
trait CulturesVentilationDao {
  /** All the crop ventilations, on the caller's connection. */
  def getAllWC(implicit c: Connection): Seq[CultureVentilation]
}

class AnormCulturesVentilationDao @Inject()(database: Database) extends CulturesVentilationDao {

  def getAllWC(implicit c: Connection): Seq[CultureVentilation] =
    SQL"SELECT * FROM agri_cultures_ventilations ORDER BY id".as(CultureVentilation.parser.*)
}
