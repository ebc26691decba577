// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.export.exportTmp

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of export_tmp: status 1 waiting, 2 running, 3 done, 4 failed; stationType is the type of the exported stations. */
case class ExportTmp(id: Int, exportType: String, params: Option[String], status: Int, filePath: Option[String],
                     progress: Option[Double], creationDate: DateTime, scheduledOnJob: Option[Long], stationType: Option[String] = None)

object ExportTmp {
  val parser: RowParser[ExportTmp] = {
    get[Int]("id") ~ get[String]("typeexport") ~ get[Option[String]]("parametres") ~ get[Int]("statut") ~
      get[Option[String]]("chemin") ~ get[Option[Double]]("progression") ~ get[DateTime]("datecreation") ~
      get[Option[Long]]("idjob") ~ get[Option[String]]("typestation") map {
      case id ~ exportType ~ params ~ status ~ filePath ~ progress ~ creationDate ~ scheduledOnJob ~ stationType =>
        ExportTmp(id, exportType, params, status, filePath, progress, creationDate, scheduledOnJob, stationType)
    }
  }
}
