package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * One year's consumption of an exploitation's point (AgriDao.getExportVolumesHisto): the counter and
 * pump volumes of that year, None when f_calc_volume_reel gave no value.
 */
case class ExportConsosHisto(year: Int, idExploitation: Long, idInstallation: Long, consos: Option[Double])

object ExportConsosHisto {

  val parser: RowParser[ExportConsosHisto] = {
    get[Int]("annee") ~
      get[Long]("codeexploitation") ~
      get[Long]("codeinstallation") ~
      get[Option[Double]]("conso") map {
      case year ~ idExploitation ~ idInstallation ~ consos => ExportConsosHisto(year, idExploitation, idInstallation, consos)
    }
  }
}
