// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage.periodes

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of agri_prel_usages_previ_periodes: a period of a usage (idPeriode 1: a period, 2: a detailed period idNbPeriode). */
case class UsageProvisionalPeriode(idProvisionalUsage: Long, idPeriode: Option[Int], idNbPeriode: Option[Int])

object UsageProvisionalPeriode {
  val parser: RowParser[UsageProvisionalPeriode] = get[Long]("idusageprevi") ~ get[Option[Int]]("idperiode") ~ get[Option[Int]]("idnbperiode") map {
    case idProvisionalUsage ~ idPeriode ~ idNbPeriode => UsageProvisionalPeriode(idProvisionalUsage, idPeriode, idNbPeriode)
  }
}
