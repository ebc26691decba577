package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.AltimetryDao
import model.AltimetrySystem
import play.api.db.Database

class AnormAltimetryDao @Inject()(implicit database: Database) extends AltimetryDao {
  /**
   * Gets the default altitude of a station
   *
   * @param codeQualito qualitometer code
   * @return altitude
   */
  override def getQualitoAltitude(codeQualito: Double): Option[Double] =
    database.withConnection { implicit c =>
      // The interpolator binds the code as a parameter. LIMIT 1 stops singleOpt from throwing when
      // several rows match, and no row gives None.
      SQL"SELECT altitude FROM systemes_altimetriques_qualito WHERE codequalitometre = ${codeQualito} LIMIT 1"
        .as(scalar[Double].singleOpt)
    }

  /**
   * Gets the default altitude of a station
   *
   * @param codePiezo piezometer code
   * @return altitude
   */
  override def getPiezoAltitude(codePiezo: Double): Option[Double] =
    database.withConnection { implicit c =>
      // Same rules as the qualitometre lookup, applied to the piezometer table. The newest datedebut is taken.
      SQL"SELECT altitude FROM systemes_altimetriques WHERE codepiezometre = ${codePiezo} ORDER BY datedebut DESC NULLS LAST LIMIT 1"
        .as(scalar[Double].singleOpt)
    }

  /**
   * Gets all altitudes systems for the specified station
   *
   * @param codePiezo piezometer code
   * @return Seq of AltimetrySystem
   */
  override def getByStation(codePiezo: Double): Seq[AltimetrySystem] = {
    database.withConnection { implicit c =>
      // The left join keeps systems with no REPERES.ORIGINE code, leaving Libelle null. The newest
      // datedebut comes first.
      SQL"""select Systemes_Altimetriques.Commentaire, Altitude, Libelle, datedebut
            from Systemes_Altimetriques LEFT JOIN CODES_SANDRE ON (Systemes_Altimetriques.codeNature=CODES_SANDRE.code AND Champ='REPERES.ORIGINE')
            WHERE CodePiezometre=$codePiezo
            ORDER BY DateDebut Desc"""
        .as(AltimetrySystem.parser.*)

    }
  }

}
