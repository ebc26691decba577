/*
 * Checks what building an OnStartupModule does to exports left with statut 2 and to the
 * jobs_execution row of job -2.
 */
import org.junit.Assert._

import org.junit.{Before, Test}

class OnStartupModuleTest {
  import testutil.TestApp._

  /**
   * Leaves no statut 2 export and exactly one job -2 row, so each check reads a single codestatut.
   */
  @Before def clean(): Unit = {
    update("DELETE FROM export_tmp WHERE login = 'startup-test' OR statut = 2")
    update("DELETE FROM jobs_execution WHERE job_id = -2")
    update("INSERT INTO jobs_execution (job_id) VALUES (-2)")
  }

  /**
   * Of the exports at 50 and 49.9, one is expected to stay at 2 and the other to reach 4, and job
   * -2 to get codestatut 7.
   */
  @Test def interruptedExportsFailAndTheirJobEnds(): Unit = {
    update("INSERT INTO export_tmp (login, typeexport, statut, progression) VALUES ('startup-test', 'stationsList', 2, 50), ('startup-test', 'stationsList', 2, 49.9)")
    new OnStartupModule(database)
    assertEquals(Seq("2", "4"), query("SELECT statut FROM export_tmp WHERE login = 'startup-test' ORDER BY statut"))
    assertEquals(Seq("7"), query("SELECT codestatut FROM jobs_execution WHERE job_id = -2"))
  }

  /**
   * A lone export at progression 10 leaves job -2 with a null codestatut.
   */
  @Test def withoutAnInterruptedExportTheJobIsLeft(): Unit = {
    update("INSERT INTO export_tmp (login, typeexport, statut, progression) VALUES ('startup-test', 'stationsList', 2, 10)")
    new OnStartupModule(database)
    assertEquals(Seq("null"), query("SELECT codestatut FROM jobs_execution WHERE job_id = -2"))
  }
}
