/*
 * Fetches at most one Aquifer linked to a piezometer by joining lien_piezo_aquifere to aquiferes.
 */
package dao

import java.sql.Connection

import anorm._
import dao.itf.AquifereDao
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import model.Aquifer
import play.api.db.Database

class AnormAquifereDao @Inject()(implicit logUtil: LogUtil, database: Database) extends AquifereDao{

  /**
    * @inheritdoc
    */
  override def getByStation(idPiezometer: Double): Option[Aquifer] = {
    database.withConnection { implicit c: Connection =>
      // LIMIT 1 with singleOpt yields None when no link exists; with several links, no ORDER BY
      // fixes which one comes back.
      SQL"""select lpa.codepiezometre, lpa.codeaquifere, a.libelle, lpa, codemargat, a.commentaire
            from lien_piezo_aquifere lpa join aquiferes a on (lpa.codeaquifere = a.codeaquifere)
            where codepiezometre=$idPiezometer LIMIT 1;""".as(Aquifer.parser.singleOpt)
    }
  }

}
