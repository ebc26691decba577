// Stand-in for the maker's library, written from this project's calls.
package fr.aquasys.daeau.export.exportTmp

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormExportTmpDao])
trait ExportTmpDao {
  def getAll: Seq[ExportTmp]

  /** The waiting exports that a job has been scheduled on. */
  def getScheduledExports: Seq[ExportTmp]

  def update(exportTmp: ExportTmp): Int

  def setProgress(id: Long, progress: Double): Int

  def delete(id: Long): Int
}

class AnormExportTmpDao @Inject()(database: Database) extends ExportTmpDao {

  def getAll: Seq[ExportTmp] = database.withConnection { implicit c =>
    SQL"SELECT * FROM export_tmp ORDER BY id".as(ExportTmp.parser.*)
  }

  def getScheduledExports: Seq[ExportTmp] = database.withConnection { implicit c =>
    SQL"SELECT * FROM export_tmp WHERE statut = 1 AND idjob IS NOT NULL ORDER BY id".as(ExportTmp.parser.*)
  }

  def update(e: ExportTmp): Int = database.withConnection { implicit c =>
    SQL"""UPDATE export_tmp SET typeexport = ${e.exportType}, parametres = ${e.params}, statut = ${e.status},
          chemin = ${e.filePath}, progression = ${e.progress}, idjob = ${e.scheduledOnJob} WHERE id = ${e.id}""".executeUpdate()
  }

  def setProgress(id: Long, progress: Double): Int = database.withConnection { implicit c =>
    SQL"UPDATE export_tmp SET progression = $progress WHERE id = $id".executeUpdate()
  }

  def delete(id: Long): Int = database.withConnection { implicit c =>
    SQL"DELETE FROM export_tmp WHERE id = $id".executeUpdate()
  }
}
