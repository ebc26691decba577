// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.referentials.managementUnits.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of aep_uge: a management unit, its identifier and its name. */
case class ManagementUnit(managementCode: Long, id: Option[String], name: Option[String])

object ManagementUnit {
  val parser: RowParser[ManagementUnit] = get[Long]("codeuge") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") map {
    case managementCode ~ id ~ name => ManagementUnit(managementCode, id, name)
  }
}
