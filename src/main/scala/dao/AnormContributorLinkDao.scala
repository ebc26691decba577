/*
 * Looks up the contributors linked to one piezometer or one qualitometer. Each method joins its
 * link table with INTERVENANTS on CodeIntervenant, filters by the station id and returns rows
 * newest start date first. The connection is borrowed from the injected Database only for that
 * query, and the model's parser maps the rows.
 */
package dao

import anorm._
import dao.itf.ContributorLinkDao
import javax.inject.Inject
import play.api.db.Database
import model.{PiezometerContributorLink, QualitometerContributorLinkOutput}
import fr.aquasys.rabbitmq.util.LogUtil

class AnormContributorLinkDao @Inject() (implicit logUtil: LogUtil, database: Database)
  extends ContributorLinkDao {

  /**
   * Only links whose CodeIntervenant has a matching INTERVENANTS row are returned, and a station
   * without links yields an empty Seq.
   */
  override def getByStationPiezo(idPiezometer: Int) : Seq[PiezometerContributorLink] = database.withConnection{ implicit c =>
    // Anorm's interpolator binds $idPiezometer as a statement parameter rather than pasting it
    // into the SQL text.
    SQL"""SELECT LIEN_PIEZO_INTERVENANTS.CodeIntervenant,
            Nom,
            ReferenceInterne,
            TypeIntervenant,
            codepiezometre,
            datedebut,
            datefin
            FROM LIEN_PIEZO_INTERVENANTS, INTERVENANTS
            WHERE LIEN_PIEZO_INTERVENANTS.CodeIntervenant = INTERVENANTS.CodeIntervenant AND LIEN_PIEZO_INTERVENANTS.CodePiezometre=$idPiezometer
            ORDER BY LIEN_PIEZO_INTERVENANTS.DateDebut DESC""".as(PiezometerContributorLink.parser.*)
  }

  override def getByStationQualito(idQualitometer: Int): Seq[QualitometerContributorLinkOutput] = database.withConnection{ implicit c =>
    // This uses the same inner join, parameter binding and newest-first ordering as the piezometer
    // query, with lq and i as table aliases.
    SQL"""SELECT lq.codequalitometre,
            lq.CodeIntervenant,
            i.Nom,
            lq.ReferenceInterne,
            lq.typeIntervenant,
            lq.datedebut,
            lq.datefin
            FROM LIEN_QUALITO_INTERVENANTS lq, INTERVENANTS i
            WHERE lq.CodeIntervenant = i.CodeIntervenant AND lq.codequalitometre=$idQualitometer
            ORDER BY lq.DateDebut DESC""".as(QualitometerContributorLinkOutput.parser.*)
  }
}
