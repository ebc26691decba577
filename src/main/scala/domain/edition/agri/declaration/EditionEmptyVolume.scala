package domain.edition.agri.declaration

import anorm.{RowParser, SqlParser, ~}

/**
 * Authorised flow, surface and volumes of one point of an exploitation for the requested year
 * (AgriDao.getRealVolumesData), matched to the declaration's installations by idInstallation.
 *
 * @param description the point's description and reserved flow, joined with " / "
 */
case class EditionEmptyVolume(idInstallation: Long,
                              authorizedFlow: Option[Double],
                              surface: Option[Double],
                              authorizedVolume: Option[Double],
                              authorizedLowWaterVolume: Option[Double],
                              description: Option[String])

object EditionEmptyVolume {

  /**
   * Columns are read by 1-based position, in the order of the query's select list; the last one has
   * no name.
   */
  val parser: RowParser[EditionEmptyVolume] = {
    SqlParser.get[Long](1) ~
      SqlParser.get[Option[Double]](2) ~
      SqlParser.get[Option[Double]](3) ~
      SqlParser.get[Option[Double]](4) ~
      SqlParser.get[Option[Double]](5) ~
      SqlParser.get[Option[String]](6) map {
      case idInstallation ~ authorizedFlow ~ surface ~ authorizedVolume ~ authorizedLowWaterVolume ~ description =>
        EditionEmptyVolume(idInstallation, authorizedFlow, surface, authorizedVolume, authorizedLowWaterVolume, description)
    }
  }
}
