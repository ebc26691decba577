import javax.inject._

import play.api.db.Database

/**
 * This class runs code when the application starts.
 * It is bound as an eager singleton, so its constructor
 * is triggered at startup.
 */
@Singleton
class OnStartupModule @Inject() (database: Database) {

  database.withConnection {
    implicit c =>
      import anorm._

      val res = SQL"UPDATE export_tmp set statut = 4 where statut = 2 and progression >= 50".executeUpdate()
      // The jobs_execution update runs only when the export_tmp update changed at least one row.
      if (res > 0)
        SQL"UPDATE jobs_execution SET codestatut=7 WHERE codestatut IS NULL and job_id = -2".executeUpdate()
  }

}
