/*
 * Exports scenario results and scenario comparisons through TerritoryController and reads each
 * answer with Xlsx.read. The tests check sheet names, cells and computed aggregates, or the JSON
 * error code returned in place of a workbook. rows() clears and then rebuilds the territory, its
 * links, matrix, scenarios, objectives and rotation rules under ids 9711 to 9713 and logins
 * starting with 'dramebex-'. Tests that change a scenario do so after rows(), and the next rows()
 * restores it.
 */
package dramebex

import dramebex.controller.TerritoryController
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.TestApp
import testutil.TestApp.update

/**
 * Territory 9711: zone Plaine, crops Blé and Colza, driving mode Raisonné, assolement 60 ha of Blé and 40 of Colza.
 * Matrix 9711: indicator 1 (surface) at 1 and Marge at 10 (Blé) and 20 (Colza). Scenario 9711 "Plan A/B" on the
 * assolement gives 50 ha to each crop; scenario 9712 "Plan C" gives 30 and 70.
 */
class TerritoryControllerTest {
  private val controller = TestApp.instance[TerritoryController]

  @Before def rows(): Unit = {
    TestApp.directory("MODELS_DIRECTORY")
    update("DELETE FROM agri_cultures WHERE cid IN (9711, 9712)")
    update("DELETE FROM utilisateurs WHERE login LIKE 'dramebex-%'")
    // Indicator 1 is cleared and reinserted along with the others because the matrix and the
    // objectives refer to it.
    Seq("zones", "modes_conduites", "indicateurs", "scenarios", "scenarios_objectifs").foreach(t => update(s"DELETE FROM $t WHERE id IN (1, 9711, 9712, 9713)"))
    Seq("territoires_zones", "territoires_cultures", "territoires_conduites", "territoires_utilisateurs", "territoires_assolements", "matrices")
      .foreach(t => update(s"DELETE FROM $t WHERE tid = 9711"))
    Seq("matrices_indicateurs", "matrices_indicateurs_valeurs").foreach(t => update(s"DELETE FROM $t WHERE mid = 9711"))
    Seq("scenarios_resultats", "scenarios_regles_rotation").foreach(t => update(s"DELETE FROM $t WHERE scid IN (9711, 9712, 9713)"))
    update("DELETE FROM scenarios_objectifs_refs WHERE idobjectif IN (9711, 9712, 9713)")
    update("INSERT INTO zones (id, nom) VALUES (9711, 'Plaine')")
    update("INSERT INTO agri_cultures (cid, libelle) VALUES (9711, 'Blé'), (9712, 'Colza')")
    update("INSERT INTO modes_conduites (id, nom) VALUES (9711, 'Raisonné')")
    update("INSERT INTO indicateurs (id, nom) VALUES (1, 'Surface'), (9711, 'Marge')")
    update("INSERT INTO territoires_zones VALUES (9711, 9711)")
    // Crop 9711 is linked twice, yet the raw-data sheet must still show a single Blé row.
    update("INSERT INTO territoires_cultures VALUES (9711, 9711), (9711, 9712), (9711, 9711)")
    // The link without a driving mode adds no row, so only Raisonné appears in the raw data.
    update("INSERT INTO territoires_conduites VALUES (9711, 9711), (9711, NULL)")
    update("INSERT INTO territoires_utilisateurs VALUES (9711, 'dramebex-anim')")
    // dramebex-anim is linked to the territory but is not admin. dramebex-other has neither a link
    // nor the admin flag and gets 405. dramebex-admin gets a workbook without any link.
    update("INSERT INTO utilisateurs (login, admin) VALUES ('dramebex-anim', '0'), ('dramebex-other', NULL), ('dramebex-admin', '1')")
    update("INSERT INTO territoires_assolements VALUES (9711, 9711, 9711, 9711, 60), (9711, 9711, 9712, 9711, 40)")
    update("INSERT INTO matrices VALUES (9711, 9711)")
    update("INSERT INTO matrices_indicateurs VALUES (9711, 1), (9711, 9711)")
    // Each value row gives one indicator for one crop: Surface is 1 for both crops, and Marge is
    // 10 for Blé and 20 for Colza.
    update("""INSERT INTO matrices_indicateurs_valeurs VALUES (9711, 1, 9711, 9711, 9711, 1), (9711, 1, 9711, 9712, 9711, 1),
      (9711, 9711, 9711, 9711, 9711, 10), (9711, 9711, 9711, 9712, 9711, 20)""")
    update("""INSERT INTO scenarios VALUES (9711, 9711, 'Plan A/B', 'Moins de blé', 1, 0, 9711, 1, true),
      (9712, 9711, 'Plan C', NULL, NULL, 9711, -1, 0, NULL), (9713, 9711, NULL, NULL, 1, 0, NULL, NULL, NULL)""")
    // Scenario 9711 gives 50 and 50 ha and scenario 9712 gives 30 and 70, against 60 and 40 in the
    // reference assolement.
    update("""INSERT INTO scenarios_resultats VALUES (9711, 9711, 9711, 9711, -4, 50), (9711, 9711, 9712, 9711, -4, 50),
      (9712, 9711, 9711, 9711, -4, 30), (9712, 9711, 9712, 9711, -4, 70)""")
    // Objective 9711 carries both a lower bound, 40, and an upper bound, 70, and becomes two rows
    // in the Objectifs sheet. Objective 9713 yields no row there.
    update("""INSERT INTO scenarios_objectifs VALUES (9711, 9711, 0, true, 0, 40, 70, 'Surface de blé'),
      (9712, 9711, 9711, true, 7, 12, NULL, 'Marge'), (9713, 9711, 1, false, 2, 5, NULL, NULL)""")
    // Reference 'ofCid' 9799 names no crop, so objective 9712's crop cell is expected to read
    // '!culture introuvable!'.
    update("INSERT INTO scenarios_objectifs_refs VALUES (9711, 'cid', 9711), (9711, 'ofZid', 9711), (9712, 'zid', 9711), (9712, 'ofCid', 9799)")
    // The crop list '{9711,9712}' must read 'Blé, Colza', and the empty '{}' must give an empty
    // cell.
    update("""INSERT INTO scenarios_regles_rotation VALUES (9711, 9711, 'ECO', true, 1, '{9711,9712}', 20, 50),
      (9712, 9711, 'AB', false, 5, '{}', NULL, 30)""")
  }

  /**
   * The id and the login travel in the JSON body, and the other arguments are left empty.
   */
  private def result(id: Int, login: String) = controller.exportScenarioResultExcel(Json.obj("id" -> id, "login" -> login), Map(), "", "")

  @Test def scenarioResultHasItsFiveSheets(): Unit = {
    val (fileName, sheets) = Xlsx.read(result(9711, "dramebex-anim"))
    // Spaces become underscores and the slash becomes a hyphen: 'Plan A/B' gives 'Plan_A-B'.
    assertEquals("Résultats_scénario_Plan_A-B.xlsx", fileName)
    assertEquals(Seq("Descriptif", "Objectifs", "Règles de rotation", "Données brutes", "Valeurs agrégées"), sheets.map(_._1))
    val sheet = sheets.toMap
    assertEquals(Seq("Plan A/B", "Moins de blé", "Assolement actuel", "Marge", "Maximiser"), sheet("Descriptif")(1))
    assertEquals(Seq(
      Seq("Surface", "1", "", "Blé", "", ">=", "Valeur (ha)", "Plaine", "", "", "40", "Surface de blé"),
      Seq("Surface", "2", "", "Blé", "", "<=", "Valeur (ha)", "Plaine", "", "", "70", "Surface de blé"),
      Seq("Marge", "3", "Plaine", "", "", ">=", "Valeur", "", "!culture introuvable!", "", "12", "Marge")), sheet("Objectifs").tail)
    assertEquals(Seq(Seq("Respect des règles de rotation ?", "Oui"), Seq("Type", "N° règle", "Regroupement", "Type de cultures", "Liste cultures", "Min", "Max"),
      Seq("Eco+", "9711", "Ensemble", "Têtes de rotation", "Blé, Colza", "20%", "50%"), Seq("AB", "9712", "Chaque", "Légumineuses", "", "", "30%")),
      sheet("Règles de rotation"))
    // Each data row joins the matrix values with the reference surface (60 or 40) and the scenario
    // surface (50). Data rows carry one more, empty, cell than the header.
    assertEquals(Seq(Seq("Zones", "Cultures", "Modes de conduite", "Surface", "Marge", "Surface de référence", "Surface du scénario"),
      Seq("Plaine", "Blé", "Raisonné", "1", "10", "60", "50", ""), Seq("Plaine", "Colza", "Raisonné", "1", "20", "40", "50", "")), sheet("Données brutes"))
    val aggregated = sheet("Valeurs agrégées")
    assertEquals(Seq("Zones", "Cultures", "Modes de conduite", "Indicateurs", "Valeur de référence", "Valeur scénario", "Evolution",
      "Surface de référence", "Surface scénario"), aggregated.head)
    // Marge, weighted by the surfaces: (10 * 60 + 20 * 40) / 100 = 14 against (10 * 50 + 20 * 50) / 100 = 15.
    assertTrue(aggregated.contains(Seq("Plaine", "Ensemble des cultures", "Ensemble des modes", "Marge", "14", "15", "7.1%", "100", "100")))
    // Evolution is the change against the reference: (50 - 60) / 60 = -16.7% here, and for Marge
    // above (15 - 14) / 14 = 7.1%.
    assertTrue(aggregated.contains(Seq("Plaine", "Blé", "Ensemble des modes", "Surface", "60", "50", "-16.7%", "60", "50")))
    // 10 ha move from Blé to Colza: (10 + 10) / (2 * 100).
    assertEquals(Seq("Plaine", "Ensemble des cultures", "Ensemble des modes", "Déviation", "-", "10.0%", "-", "-", "-"),
      aggregated.find(r => r.head == "Plaine" && r(3) == "Déviation").get)
  }

  @Test def lightScenarioResultHasNoObjectivesNorScenarioColumns(): Unit = {
    // With type -1 the scenario is exported without its Objectifs and Règles de rotation sheets
    // and without the scenario columns.
    update("UPDATE scenarios SET typescenario = -1 WHERE id = 9711")
    val sheet = Xlsx.read(result(9711, "dramebex-anim"))._2
    assertEquals(Seq("Descriptif", "Données brutes", "Valeurs agrégées"), sheet.map(_._1))
    assertEquals(Seq(Seq("Nom", "Description"), Seq("Plan A/B", "Moins de blé")), sheet.head._2)
    assertEquals(Seq("Plaine", "Blé", "Raisonné", "1", "10", "60", ""), sheet(1)._2(1))
    assertEquals(Seq("Zones", "Cultures", "Modes de conduite", "Indicateurs", "Valeur de référence", "Surface de référence"), sheet(2)._2.head)
    // The reference aggregate is the same as in the full export: Marge 14 over 100 ha.
    assertTrue(sheet(2)._2.contains(Seq("Plaine", "Ensemble des cultures", "Ensemble des modes", "Marge", "14", "100")))
  }

  @Test def scenarioResultErrors(): Unit = {
    // Without a login the answer is error 400 instead of a workbook. An unknown login gives 403,
    // an unknown scenario 404, and a user who is neither linked nor admin 405.
    assertEquals(Json.obj("error" -> 400), Json.parse(controller.exportScenarioResultExcel(Json.obj("id" -> 9711), Map(), "", "")))
    assertEquals(Json.obj("error" -> 403), Json.parse(result(9711, "dramebex-unknown")))
    assertEquals(Json.obj("error" -> 404), Json.parse(result(9799, "dramebex-anim")))
    assertEquals(Json.obj("error" -> 405), Json.parse(result(9711, "dramebex-other")))
    assertEquals("Résultats_scénario_Plan_A-B.xlsx", Xlsx.read(result(9711, "dramebex-admin"))._1)
    // Pointing scenario 9713 at a matrix that does not exist gives 404. With its real matrix, the
    // same scenario, which has nulls in its name and other fields, fails with 500.
    update("UPDATE scenarios SET mid = 9799 WHERE id = 9713")
    assertEquals(Json.obj("error" -> 404), Json.parse(result(9713, "dramebex-admin")))
    update("UPDATE scenarios SET mid = 9711 WHERE id = 9713")
    assertEquals(Json.obj("error" -> 500), Json.parse(result(9713, "dramebex-admin")))
  }

  @Test def scenariosComparisonPutsTheScenariosBesideTheReference(): Unit = {
    // The login is passed here as the fourth argument, not as a JSON field. Scenario 9711 is both
    // the reference and one of the ids.
    val (fileName, sheets) = Xlsx.read(controller.exportScenariosComparison(Json.obj("scenarioRef" -> 9711, "ids" -> Seq(9711, 9712)), Map(), "", "dramebex-anim"))
    assertEquals("Comparaison_scénarios_Ref_Plan_A-B.xlsx", fileName)
    val sheet = sheets.toMap
    assertEquals(Seq("Plan A/B", "Plan C"), sheet("Descriptif").tail.map(_.head))
    // The row shows Blé's surface in reference Plan A/B, 50, then in Plan C, 30.
    assertEquals(Seq("Plaine", "Blé", "Raisonné", "1", "10", "50", "30", ""), sheet("Données brutes")(1))
    assertEquals(Seq("Zones", "Cultures", "Modes de conduite", "Indicateurs", "Surface de référence", "Surface Plan C", "Valeur de référence",
      "Valeur Plan C", "Evolution Plan C"), sheet("Valeurs agrégées").head)
    // Plan C's Marge is (10 * 30 + 20 * 70) / 100 = 17, against 15 for Plan A/B, which gives (17 -
    // 15) / 15 = 13.3%.
    assertTrue(sheet("Valeurs agrégées").contains(Seq("Plaine", "Ensemble des cultures", "Ensemble des modes", "Marge", "100", "100", "15", "17", "13.3%", "")))
    // Without scenarioRef the comparison is refused with 400.
    assertEquals(Json.obj("error" -> 400), Json.parse(controller.exportScenariosComparison(Json.obj("ids" -> Seq(9711)), Map(), "", "")))
    // An unknown scenario
    assertEquals(Json.obj("error" -> 404), Json.parse(controller.exportScenariosComparison(Json.obj("scenarioRef" -> 9711, "ids" -> Seq(9711, 9799)), Map(), "", "dramebex-anim")))
    // A user without rights on the territory
    assertEquals(Json.obj("error" -> 405), Json.parse(controller.exportScenariosComparison(Json.obj("scenarioRef" -> 9711, "ids" -> Seq(9711, 9712)), Map(), "", "dramebex-other")))
  }
}
