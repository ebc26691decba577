/*
 * Stores and reads the measurement modes of a piezometer in the modes_mesures table. insert writes
 * all given modes in one JDBC batch, building each row's named parameters with getNamedParameter.
 * getByStation reads the modes back with Sandre code labels and parses the rows with
 * MeasurementMode.parser.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.MeasurementModeDao
import model.piezometer.MeasurementMode
import play.api.db.Database

class AnormMeasurementModeDao @Inject()(database: Database)  extends  MeasurementModeDao{

  /**
   * Needs at least one measurement, because the first one's parameters seed the batch and the tail
   * supplies the rest. The parameter names must match the listed columns.
   */
  override def insert(idPiezo: Int, measurements: Seq[MeasurementMode]): Unit = {
    database.withConnection { implicit c =>
      // Prepare a batch
      BatchSql(
        util.AbstractDao.getStringInsert("modes_mesures", Seq("codepiezometre","datedebut", "datefin", "methode", "periodicite", "commentaires")),
        getNamedParameter(idPiezo, measurements.head),
        measurements.tail.map(measurement =>
          getNamedParameter(idPiezo, measurement)
        ): _*
      ).execute()
    }
  }

  override def getByStation(idPiezo: Int): Seq[MeasurementMode] = {
    database.withConnection { implicit c =>
      // CODES_SANDRE is joined twice, once for the method and once for the periodicity. The Where
      // clause keeps each label only from its own champ, or keeps rows where no code matched.
      // Newest start dates come first.
      SQL"""SELECT MODES_MESURES.Methode,
       CODES_SANDRE.Libelle,
       MODES_MESURES.Periodicite,
       CODES_SANDRE_1.commentaire,
       MODES_MESURES.DateDebut,
       MODES_MESURES.DateFin,
       MODES_MESURES.commentaires,
       MODES_MESURES.profondeurnappe
FROM (MODES_MESURES LEFT JOIN CODES_SANDRE ON MODES_MESURES.Methode = CODES_SANDRE.Code)
    LEFT JOIN CODES_SANDRE
        AS CODES_SANDRE_1
        ON MODES_MESURES.Periodicite = CODES_SANDRE_1.Code
Where (((CODES_SANDRE.champ) = 'MODES_MESURES.METHODE'
            Or (CODES_SANDRE.champ) Is Null)
           And ((CODES_SANDRE_1.champ) = 'MODES_MESURES.PERIODICITE'
                    Or (CODES_SANDRE_1.champ) Is Null))
  AND MODES_MESURES.CodePiezometre=$idPiezo
ORDER By dateDebut Desc
""".as(MeasurementMode.parser.*)
    }
  }

  /**
   * A missing end date is bound as SQL null.
   */
  private def getNamedParameter(idPiezo: Int, measurement: MeasurementMode): Seq[NamedParameter] = {
    List[NamedParameter](
      "codepiezometre" -> idPiezo,
      "datedebut" -> measurement.startDate.toDate,
      "datefin" -> (measurement.endDate match {case Some(d) => d.toDate case None => null}),
      "methode" -> measurement.method,
      "periodicite" -> measurement.periodicity,
      "commentaires" -> measurement.comment
    )
  }

}
