/*
 * Fetches the geographic info row of one piezometer from piezometres_info_geo, yielding None when
 * the code has no row.
 */
package dao

import javax.inject.Inject

import anorm.SqlStringInterpolation
import dao.itf.PiezometerGeoInfoDao
import model.bookmark.PiezoInfoGeo
import play.api.db.Database

class AnormPiezometerGeoInfoDao @Inject()(implicit database: Database) extends PiezometerGeoInfoDao {
  def get(idPiezo: Double): Option[PiezoInfoGeo] = database.withConnection {
    implicit connection =>
      SQL"SELECT * FROM piezometres_info_geo WHERE codepiezometre=$idPiezo".as(PiezoInfoGeo.parser.singleOpt)
  }
}
