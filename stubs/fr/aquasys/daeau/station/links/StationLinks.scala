// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.station.links

import java.sql.Connection

import anorm._

/** Reads the links of a station, in the tables that hold them. */
object StationLinks {
  /** The rows of the link table whose idColumn is the station's id. */
  def of[T](table: String, idColumn: String, id: Any, parser: RowParser[T])(implicit c: Connection): Seq[T] =
    SQL(s"SELECT * FROM $table WHERE $idColumn = {id}").on("id" -> id.toString.toDouble).as(parser.*)

  /** The rows of a table of stations_* that are the station's: its type (StationTypeUtil.StationTypeCode) and its id. */
  def ofStation[T](table: String, stationType: Int, id: Any, parser: RowParser[T])(implicit c: Connection): Seq[T] =
    SQL(s"SELECT * FROM $table WHERE typestation = {type} AND idstation = {id}")
      .on("type" -> stationType, "id" -> id.toString.toDouble).as(parser.*)
}
