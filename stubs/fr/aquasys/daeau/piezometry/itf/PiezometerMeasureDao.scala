// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.utils.MeasureUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** The dates of the first and last measures of a data type of a piezometer. */
case class PiezometerMeasureStats(typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime])

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  /** The measures of that type between the dates (both optional, inclusive), by date; the level is the corrected one when there is one. */
  def getMeasures(piezometerId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure]

  /** One line per data type that the piezometer has measures of. */
  def getPiezometerMeasureStats(piezometerId: Int): Seq[PiezometerMeasureStats]
}

class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {
  def getMeasures(piezometerId: Int, typeId: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c =>
      SQL"""SELECT codepiezometre, typeid, datemesure, valeur, coalesce(valeurngfcorrigee, valeurngf) ngf, pointinitial, statut, qualification
            FROM chroniques_brutes WHERE codepiezometre = $piezometerId AND typeid = $typeId
              AND datemesure >= ${MeasureUtil.from(startDate)} AND datemesure <= ${MeasureUtil.to(endDate)}
            ORDER BY datemesure""".as(PiezometerChronicRawMeasure.parser.*)
    }

  def getPiezometerMeasureStats(piezometerId: Int): Seq[PiezometerMeasureStats] = database.withConnection { implicit c =>
    SQL"""SELECT typeid, min(datemesure) debut, max(datemesure) fin FROM chroniques_brutes WHERE codepiezometre = $piezometerId
          GROUP BY typeid ORDER BY typeid""".as(get[Int]("typeid") ~ get[Option[DateTime]]("debut") ~ get[Option[DateTime]]("fin") map {
      case typeId ~ start ~ end => PiezometerMeasureStats(typeId, start, end)
    } *)
  }
}
