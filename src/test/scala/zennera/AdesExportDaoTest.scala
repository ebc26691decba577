/*
 * Tests `AdesExportDao` against the database. It reads journal entries by number:
 * `ades_historique` for piezometry and `ades_historique_qualite` for quality. It also writes one
 * entry for each station changed since a given day. Before each test, stations 9701–9703 and their
 * journal rows are cleared. Then piezometers 9701 and 9703 and quality station 9702 are inserted
 * with BSS codes.
 */
package zennera

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import testutil.TestApp
import testutil.TestApp.{query, update}
import zennera.adesExportDao.AdesExportDao

class AdesExportDaoTest {
  private val dao = TestApp.instance[AdesExportDao]

  @Before def rows(): Unit = {
    // The LIKE wildcard stands for one character, so the pattern matches all three BSS codes,
    // 09701X0001 to 09703X0001.
    Seq("ades_historique", "ades_historique_qualite").foreach(t => update(s"DELETE FROM $t WHERE codebss LIKE '0970_X0001'"))
    // Each string is a table followed by its station column, so the shared BETWEEN clause
    // completes every DELETE.
    Seq("piezometres WHERE codepiezometre", "chroniques_brutes WHERE codepiezometre", "qualitometres WHERE codequalitometre",
      "chroniques_analyses WHERE codequalitometre", "qualitometres_points_operations WHERE codequalitometre")
      .foreach(t => update(s"DELETE FROM $t BETWEEN 9701 AND 9703"))
    update("INSERT INTO piezometres (codepiezometre, codebss) VALUES (9701, '09701X0001'), (9703, '09703X0001')")
    update("INSERT INTO qualitometres (codequalitometre, codebss) VALUES (9702, '09702X0001')")
  }

  @Test def findsTheEntryOfThePiezometryOrOfTheQualityJournal(): Unit = {
    update("INSERT INTO ades_historique (num, codebss, login) VALUES (9701, '09701X0001', 'piezo')")
    update("INSERT INTO ades_historique_qualite (num, codebss, login) VALUES (9702, '09702X0001', 'quality')")
    assertEquals(Some(("09701X0001", Some("piezo"))), dao.findHistory(9701, quality = false).map(h => (h.bss, h.login)))
    assertEquals(Some(("09702X0001", Some("quality"))), dao.findHistory(9702, quality = true).map(h => (h.bss, h.login)))
    // Entry 9701 exists only in the piezometry journal, so asking the quality journal for it gives
    // None.
    assertEquals(None, dao.findHistory(9701, quality = true))
    assertTrue(dao.isAdesQualite("09702X0001", 9702))
    assertFalse(dao.isAdesQualite("09701X0001", 9701))
  }

  @Test def journalsEachStationChangedSinceTheDayFromItsEarliestChangedDate(): Unit = {
    // changed that day (before its hour) or after, changed the day before, a station changed before only, and one with
    // no BSS code, which can't be journaled
    update("INSERT INTO piezometres (codepiezometre) VALUES (9702)")
    // Worked example against 2024-05-10 15:00. For 9701, the row updated at 08:00 that same day
    // counts, and so does the row created on 05-11, giving an earliest measure date of 2024-03-01.
    // The row changed on 05-09 does not count. Station 9703 changed only on 04-01. Piezometer 9702
    // has no BSS code. So the call returns 1, the single entry written.
    update("""INSERT INTO chroniques_brutes (codepiezometre, datemesure, datemaj, datecreation) VALUES
      (9701, '2024-03-05', '2024-05-10 08:00', null), (9701, '2024-03-01', null, '2024-05-11'),
      (9701, '2024-02-01', '2024-05-09', '2024-01-01'), (9703, '2024-01-01', null, '2024-04-01'), (9702, '2024-03-01', '2024-05-10', null)""")
    val date = new DateTime(2024, 5, 10, 15, 0)
    assertEquals(1, dao.updateAdesJournalisationWithUpdateDate(Seq(9701, 9702, 9703), date, Some(9701L), "admin", quality = false))
    // Journal numbers are read as text and passed to `findHistory` as Double.
    val num = query("SELECT num FROM ades_historique WHERE codebss LIKE '0970_X0001'").map(_.toDouble)
    assertEquals(Seq(Some(("09701X0001", Some(new DateTime(2024, 3, 1, 0, 0)), Some("admin"), Some(9701L)))),
      num.map(dao.findHistory(_, quality = false).map(h => (h.bss, h.date, h.login, h.jobExecutionId))))

    // an analysis is dated by its operation's start when it has one, else by its own date
    update("INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut) VALUES (9702, 1, '2024-01-25')")
    // Worked example: analysis 1 is dated 2024-01-25 by its operation's start, not by its own date
    // of 01-10. Analysis 2 has no operation row, so it keeps its own date, 01-20. Analysis 3
    // changed only on 04-01. The earliest is therefore 2024-01-20, written with no jobExecutionId.
    update("""INSERT INTO chroniques_analyses (codequalitometre, codeoperation, dateanalyse, datemaj, datecreation) VALUES
      (9702, 1, '2024-01-10', '2024-05-10', null), (9702, 2, '2024-01-20', null, '2024-05-12'), (9702, 3, '2023-01-01', null, '2024-04-01')""")
    assertEquals(1, dao.updateAdesJournalisationWithUpdateDate(Seq(9702), date, None, "admin", quality = true))
    assertEquals(Seq(Some(new DateTime(2024, 1, 20, 0, 0))),
      query("SELECT num FROM ades_historique_qualite WHERE codebss = '09702X0001'").map(n => dao.findHistory(n.toDouble, quality = true).flatMap(_.date)))
  }
}
