/*
 * Holds optional codes and names for a production unit, sector, distribution unit and
 * installation, read from SQL rows by an anorm parser that matches columns by name.
 */
package model

import anorm.SqlParser._
import anorm.~

case class LinkedStation (
     productionUnitCode : Option[String],
     productionUnitName : Option[String],
     sectorCode         : Option[Long],
     sectorName         : Option[String],
     distributionUnitCode : Option[String],
     distributionUnitName : Option[String],
     installationCode   : Option[String],
     installationName   : Option[String]
)

object LinkedStation {
  /**
   * The query must alias each column exactly as named here. Every field is optional, so a NULL
   * gives None rather than a failure, though sectorCode must still be numeric.
   */
  val parser = {
      get[Option[String]]("uniteProductionCode") ~
      get[Option[String]]("uniteProductionNom") ~
      get[Option[Long]]("secteurCode") ~
      get[Option[String]]("secteurNom") ~
      get[Option[String]]("uniteDistributionCode") ~
      get[Option[String]]("uniteDistributionNom") ~
      get[Option[String]]("installationCode") ~
      get[Option[String]]("installationNom") map {
      case productionUnitCode~productionUnitName~sectorCode~sectorName~
        distributionUnitCode~distributionUnitName~installationCode~installationName =>
        new LinkedStation(productionUnitCode, productionUnitName, sectorCode, sectorName,
          distributionUnitCode, distributionUnitName, installationCode, installationName)
    }
  }
}
