/*
 * Checks three InstallationDao queries against a shared database: the full export row of an
 * installation, the establishments linked to a STEP's basins, and the hydrometric observations of
 * a campaign. rows() first deletes everything under the ids used here and then seeds the common
 * rows, so reruns and test order do not change the results. Each test then adds its own rows on
 * top. Cells are Option values, and flatMap over them drops the empty ones, so a None where text
 * is expected shortens the list and fails the comparison.
 */
package dao

import dao.itf.InstallationDao
import domain.edition.installation.InstallationFull
import org.junit.Assert._
import org.junit.{Before, Test}
import testutil.TestApp
import testutil.TestApp.update

class InstallationDaoTest {
  private val dao = TestApp.instance[InstallationDao]

  @Before def rows(): Unit = {
    Seq("aep_installations WHERE codeinstallation IN (7, 8)", "communes WHERE codecommune = '12202'",
      "inst_sites_indus WHERE codeinstallation = 8", "inst_step_bassins WHERE idbassin IN (1, 2)",
      "inst_step_bassins_etablissements WHERE codestep IN (7, 9)", "stations_hydro WHERE codestation = 3",
      "campagnes WHERE codecampagne = 5", "campagnes_sites WHERE codecampagne = 5", "hydro_observations WHERE codestation = 3",
      "mat_divers_situations WHERE id IN (71, 72)", "mat_divers WHERE id IN (71, 72)", "mat_comptages WHERE codeinstallation = 72",
      "contacts WHERE codecontact = 71", "communes WHERE codecommune = '12300'")
      .foreach(t => update(s"DELETE FROM $t"))
    // The labels are deleted before being inserted so that each exists exactly once, whatever
    // earlier runs left. Code 26 is what must turn installation 7's projection into 'Lambert 93'.
    update("DELETE FROM codes_sandre WHERE champ IN ('PIEZOMETRES.TYPEPROJECTION', 'HYDRO.OBSERVATIONS')")
    update("INSERT INTO codes_sandre (champ, code, libelle) VALUES ('PIEZOMETRES.TYPEPROJECTION', 26, 'Lambert 93'), ('HYDRO.OBSERVATIONS', 1, 'Assec')")
    update("INSERT INTO communes VALUES ('12202', 'Rodez')")
    // Installation 7 has a position and a projection, while 8 has neither. Installation 8 serves
    // as the establishment in the basin test.
    update("""INSERT INTO aep_installations (codeinstallation, identifiant, nom, codecommune, x, y, typeprojection)
      VALUES (7, 'STEP-7', 'Station de Rodez', '12202', 630000, 6360000, 26), (8, 'USINE-8', 'Usine', '12202', null, null, null)""")
  }

  @Test def installationsFullHaveOneRowAnInstallationUnderTheHeaders(): Unit = {
    // a pump on the installation and its counter, laid on 01/03/2021 at midnight
    update("INSERT INTO mat_divers (id, code) VALUES (71, 'POMPE-71'), (72, 'CPT-72')")
    // Counter 72 sits on site 71, the pump, not on the installation. The DAO must therefore go
    // from installation 7 to pump 71 to counter 72 to reach the mat_comptages date.
    update("INSERT INTO mat_divers_situations (id, codesite, typesite) VALUES (71, 7, 7), (72, 71, 8)")
    update("INSERT INTO mat_comptages (codeinstallation, datepose) VALUES (72, '01/03/2021')")
    // its owner lives in another town
    update("INSERT INTO contacts (codecontact, nom, codecommune) VALUES (71, 'Proprio 71', '12300')")
    update("INSERT INTO communes VALUES ('12300', 'Decazeville')")
    update("UPDATE aep_installations SET codeproprietaire = 71 WHERE codeinstallation = 7")
    val rows = dao.getInstallationsDataFull(Seq(7))
    assertEquals(1, rows.size)
    assertEquals(InstallationFull.getHeaders.size, rows.head.size)
    // Positions 0, 8, 9 and 10 are expected to hold the code, the name, the commune name and the
    // commune code.
    assertEquals(Seq("STEP-7", "Station de Rodez", "Rodez", "12202"), Seq(0, 8, 9, 10).flatMap(rows.head(_).value))
    assertEquals(Some("Lambert 93"), rows.head(15).value)
    // These columns are looked up by header name, so they may move within
    // InstallationFull.getHeaders without this check changing.
    assertEquals(Seq(Some("01/03/2021"), Some("Decazeville")), Seq("Date d'installation compteur", "Commune propriétaire")
      .map(header => rows.head(InstallationFull.getHeaders.indexOf(header)).value))
  }

  @Test def stepBasinsListTheEstablishmentsOfTheStep(): Unit = {
    update("INSERT INTO inst_sites_indus (codeinstallation, siret, icpe) VALUES (8, '12345678900012', true)")
    update("INSERT INTO inst_step_bassins VALUES (1, 7, 'B1', 'Bassin nord'), (2, 9, 'B2', 'Autre step')")
    // Two links name step 7, both for establishment 8: one to basin 1 (B1), the other to basin 2,
    // which belongs to step 9 and so is expected to give no basin id. The link filed under step 9
    // must not appear.
    update("INSERT INTO inst_step_bassins_etablissements VALUES (8, 1, 7), (8, 2, 7), (7, 1, 9)")
    // Sorting Options puts None before Some, which fixes the order the next assertion expects.
    val basins = dao.getStepBasins(7).sortBy(_.basinId)
    assertEquals(Seq(None, Some("B1")), basins.map(_.basinId))
    assertEquals(Seq(Some("12345678900012")), basins.map(_.siret).distinct)
    assertEquals(Some("Usine"), basins.head.name)
  }

  @Test def hydroObservationsStayInTheCampaignWindow(): Unit = {
    update("INSERT INTO stations_hydro (codestation, codehydro, nom, codecommune, typeprojection) VALUES (3, 'H3', 'Aveyron', '12202', 26)")
    // The window runs from 01/06/2023 to 30/09/2023, so the 15/07 observation falls inside it and
    // the 15/10 one after it.
    update("INSERT INTO campagnes VALUES (5, '01/06/2023', '30/09/2023')")
    update("INSERT INTO campagnes_sites VALUES (5, 3)")
    update("""INSERT INTO hydro_observations (codestation, dateobservation, typeobservation, codeobservation)
      VALUES (3, '15/07/2023', 1, '2'), (3, '15/10/2023', 1, '3')""")
    val rows = dao.getHydroObsCampaign(5)
    assertEquals(1, rows.size)
    assertEquals(17, rows.head.size)
    // The fourth cell shows type 1 through its 'HYDRO.OBSERVATIONS' label, while the fifth holds
    // the raw codeobservation.
    assertEquals(Seq("H3", "Aveyron", "15/07/2023", "Assec", "2"), rows.head.take(5).flatMap(_.value))
    // Cells 11 to 13 hold the commune name, the commune code and the code's first two characters.
    assertEquals(Seq("Rodez", "12202", "12"), rows.head.slice(11, 14).flatMap(_.value))
    // A campaign without rows gives an empty result rather than an error.
    assertTrue(dao.getHydroObsCampaign(6).isEmpty)
  }
}
