/*
 * Reads one piezometer's historical range from chroniques_brutes. Readings are grouped by day, the
 * largest value per day is kept (the corrected value if present, else the raw one) and rounded to
 * two decimals, then the overall min and max of those daily figures are returned.
 */
package model.bookmark.piezo

import javax.inject.Inject

import anorm._
import anorm.SqlParser._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

class AnormPiezoBookmarkExportDao @Inject() (implicit db: Database, logUtil: LogUtil) extends PiezoBookmarkExportDao {
  override def getMinMaxHisto(id: Int): Option[(Double, Double)] ={
    db.withConnection { implicit c =>
      val parser = get[Option[Double]](1) ~ get[Option[Double]](2)
      // With no matching rows, min and max return a single row of nulls, so the filter below turns
      // that case into None.
      SQL"""
              select min(a.valeur), max(a.valeur) from (
             select DATE_TRUNC('day', datemesure) + '12:00:00' as day, round(max(coalesce(valeurngfcorrigee, valeurngf))::numeric, 2) valeur from chroniques_brutes WHERE codepiezometre = $id AND typeid = -1
                     group by day order by day) a
           """
        .as(parser *)
        .headOption
        .filter { case a ~ b => a.isDefined && b.isDefined}
        .map { case a ~ b => (a.get, b.get)}
    }
  }

}
