package dao

import javax.inject.Inject

import anorm.SqlStringInterpolation
import dao.itf.PiezometerNetworkLinkDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.PiezometerNetworkLink
import model.piezometer.PiezometerNetworkLinkOutput
import play.api.db.Database

class AnormPiezometerNetworkLinkDao @Inject()(implicit logUtil: LogUtil, database: Database) extends PiezometerNetworkLinkDao {
  /**
    *
    * @return a list of all piezometer to network link
    */
  override def getAll(): Seq[PiezometerNetworkLink] = database.withConnection( implicit c =>
  SQL"select * from lien_piezo_reseaux".as(PiezometerNetworkLink.parser.*)
  )
  /**
    *
    * @return a list of all piezometer to network link for an idPiezometer
    */
  override def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLinkOutput] = database.withConnection( implicit c =>
    SQL"""select lpr.codepiezometre, lpr.codereseau, r.libelle, lpr.datedebut, lpr.datefin, r.mnemonique
                 from lien_piezo_reseaux lpr join reseaux r on (lpr.codereseau = r.codereseau) where codepiezometre=$idPiezometer;""".as(PiezometerNetworkLinkOutput.parser.*)
  )
  /**
    *
    * @return a list of all piezometer to network link for an idNetwork
    */
  override def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink] = database.withConnection( implicit c =>
    SQL"select * from lien_piezo_reseaux where codereseau=$idNetwork".as(PiezometerNetworkLink.parser.*)
  )
}
