// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.piezometry.chartOptions

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerChartOptionsDao])
trait PiezometerChartOptionsDao {
  /** The chart options of the piezometer of that code (codebss). */
  def getOptions(code: String): Seq[PiezometerChartOptions]
}

class AnormPiezometerChartOptionsDao @Inject()(database: Database) extends PiezometerChartOptionsDao {
  def getOptions(code: String): Seq[PiezometerChartOptions] = database.withConnection { implicit c =>
    SQL"""SELECT o.* FROM piezometres_options_graphiques o JOIN piezometres p ON p.codepiezometre = o.codepiezometre
          WHERE p.codebss = $code ORDER BY o.typedonnee""".as(PiezometerChartOptions.parser.*)
  }
}
