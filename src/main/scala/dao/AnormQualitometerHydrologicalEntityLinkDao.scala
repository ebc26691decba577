/*
 * Reads links between qualitometers and hydrological entities from lien_qualito_entite_hydro,
 * taking a connection per call and parsing each row with
 * QualitometerHydrologicalEntityLink.parser.
 */
package dao

import javax.inject.Inject

import anorm.SqlStringInterpolation
import dao.itf.QualitometerHydrologicalEntityDao
import model.QualitometerHydrologicalEntityLink
import play.api.db.Database

class AnormQualitometerHydrologicalEntityLinkDao @Inject()(implicit database: Database) extends QualitometerHydrologicalEntityDao {
  /**
   * Returns every link row for the given qualitometer code, and an empty sequence when none match.
   */
  override def find(idQualito: Double): Seq[QualitometerHydrologicalEntityLink] = database.withConnection { implicit c =>
    SQL"select * from lien_qualito_entite_hydro where codequalitometre = $idQualito".as(QualitometerHydrologicalEntityLink.parser.*)
  }
  override def getAll(): Seq[QualitometerHydrologicalEntityLink] = database.withConnection { implicit c =>
    SQL"select * from lien_qualito_entite_hydro".as(QualitometerHydrologicalEntityLink.parser.*)
  }
}
