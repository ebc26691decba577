// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.referencial.counterVolume

import java.sql.Connection

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormCounterVolumeDao])
trait CounterVolumeDao {
  /**
   * The volume in m3 that each counter of the point measured from startDate to endDate: the counters on the point's pumps
   * in that period, that have no manager, are managed by the exploitation's manager or are shared.
   */
  def getCounterVolumeM3ByExploitWC(idExploitation: Long, idInstallation: Int, startDate: Option[DateTime], endDate: Option[DateTime])
                                   (implicit c: Connection): Seq[(Int, Option[Double])]
}

class AnormCounterVolumeDao @Inject()() extends CounterVolumeDao {
  def getCounterVolumeM3ByExploitWC(idExploitation: Long, idInstallation: Int, startDate: Option[DateTime], endDate: Option[DateTime])
                                   (implicit c: Connection): Seq[(Int, Option[Double])] = {
    val start = startDate.map(d => new java.sql.Timestamp(d.getMillis))
    val end = endDate.map(d => new java.sql.Timestamp(d.getMillis))
    // The volume of a counter is its index at the end minus its index at the start (each its latest within 12 months),
    // times its reading coefficient, plus the volumes read in the period (f_calc_volume_reel).
    SQL"""SELECT DISTINCT counter.id, f_calc_volume_reel(counter.id, mc.coefflecture, $start, 12, $end, 12) AS volume
          FROM mat_divers_situations pump
               INNER JOIN mat_divers_situations counter ON (counter.typesite = 8 AND counter.codesite = pump.id)
               INNER JOIN mat_divers md ON (md.id = counter.id)
               LEFT JOIN mat_comptages mc ON (mc.codeinstallation = counter.id)
          WHERE pump.typesite = 7 AND pump.codesite = $idInstallation
            AND (pump.datesituation IS NULL OR pump.datesituation < $end) AND (pump.datefinsituation IS NULL OR pump.datefinsituation > $start)
            AND (counter.datesituation IS NULL OR counter.datesituation < $end) AND (counter.datefinsituation IS NULL OR counter.datefinsituation > $start)
            AND (md.codegestionnaire IS NULL OR md.partage IS TRUE
                 OR md.codegestionnaire = (SELECT codegestionnaire FROM agri_exploitations WHERE codeexploitation = $idExploitation))
          ORDER BY counter.id"""
      .as((get[Int]("id") ~ get[Option[Double]]("volume")).map { case id ~ volume => (id, volume) }.*)
  }
}
