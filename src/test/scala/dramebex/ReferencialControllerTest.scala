/*
 * Exports each referential table through ReferencialController, decodes the base64 workbook with
 * Xlsx.read and compares the displayed text of every kept cell. rows() seeds ids 9701 and 9702 in
 * every table, one row filled and one mostly null, so each export shows both its value formatting
 * and its empty cells. The export helper keeps only the header and these ids, so the checks ignore
 * whatever other rows the shared tables hold.
 */
package dramebex

import dramebex.controller.ReferencialController
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import testutil.TestApp
import testutil.TestApp.update

class ReferencialControllerTest {
  private val controller = TestApp.instance[ReferencialController]

  @Before def rows(): Unit = {
    TestApp.directory("MODELS_DIRECTORY")
    update("DELETE FROM agri_cultures WHERE cid IN (9701, 9702)")
    Seq("modes_conduites", "zones", "indicateurs", "regles_rotation_eco", "regles_rotation_ab").foreach(t => update(s"DELETE FROM $t WHERE id IN (9701, 9702)"))
    // Row 9701's sowing period 2 must read 'Automne'. Row 9702 keeps only a period of 7, which
    // must show as an empty cell, like its null fields.
    update("""INSERT INTO agri_cultures VALUES (9701, 'Blé tendre', true, false, 2, true, 'admin', '15/03/2024 14:30'),
      (9702, NULL, NULL, NULL, 7, NULL, NULL, NULL)""")
    update("INSERT INTO modes_conduites VALUES (9701, 'Conventionnel', 2, false, 'anim', '01/02/2023 08:05'), (9702, NULL, 9, NULL, NULL, NULL)")
    update("INSERT INTO zones VALUES (9701, 'Plaine', true, 'admin', '31/12/2022 23:59')")
    update("INSERT INTO indicateurs VALUES (9701, 'Marge brute', false, NULL, NULL)")
    // Eco rule 9701's true flags must read 'Ensemble' and 'Toutes les cultures', its type 1 'Têtes
    // de rotation', and its bounds 30 and 60 as percentages. Rule 9702's false flags must read
    // 'Chaque' and 'Sélection de cultures', and its type 9 an empty cell.
    update("INSERT INTO regles_rotation_eco VALUES (9701, true, 1, true, 30, 60), (9702, false, 9, false, NULL, NULL)")
    // Null flags and bounds give empty cells, and type 5 must read 'Légumineuses'.
    update("INSERT INTO regles_rotation_ab VALUES (9701, NULL, 5, NULL, 10, NULL)")
  }

  /** The header, then the rows whose second cell (first for ids) is one of this test's ids. */
  private def export(answer: String, fileName: String, idColumn: Int = 0) = {
    val (name, sheets) = Xlsx.read(answer)
    assertEquals(fileName, name)
    // Every export is expected to hold a single sheet named 'Export'.
    assertEquals(Seq("Export"), sheets.map(_._1))
    val rows = sheets.head._2
    // The filter keeps the controller's row order, so the expected rows must be listed in the
    // order it writes them.
    rows.head +: rows.tail.filter(r => Set("9701", "9702")(r(idColumn)))
  }

  @Test def culturesListTheCropsWithTheirSowingPeriod(): Unit = {
    assertEquals(Seq(
      Seq("Code", "Nom", "Tête de rotation", "Légumineuse", "Période de semis", "Référentiel", "Utilisateur", "Date de modification"),
      Seq("9701", "Blé tendre", "true", "false", "Automne", "true", "admin", "15/03/2024 14:30"),
      Seq("9702", "", "", "", "", "", "", "")), export(controller.exportCulturesExcel(Json.obj(), Map(), "", ""), "CULTURES_REFERENCIAL.xlsx"))
    // The workbook comes back only in the answer. No file with the export's name may remain in the
    // MODELS_DIRECTORY directory.
    assertFalse(new java.io.File(sys.env("MODELS_DIRECTORY"), "CULTURES_REFERENCIAL.xlsx").exists)
  }

  @Test def drivingModesShowTheirParent(): Unit = {
    // Row 9701's parent id 2 is expected to show as the name 'Raisonné', and row 9702's parent 9
    // as an empty cell.
    assertEquals(Seq(Seq("Code", "Nom", "Parent", "Référentiel", "Utilisateur", "Date de modification"),
      Seq("9701", "Conventionnel", "Raisonné", "false", "anim", "01/02/2023 08:05"), Seq("9702", "", "", "", "", "")),
      export(controller.exportDrivingModesExcel(Json.obj(), Map(), "", ""), "MODES_DE_CONDUITES_REFERENCIAL.xlsx"))
  }

  @Test def zonesAndIndicatorsListTheirRows(): Unit = {
    val header = Seq("Code", "Nom", "Référentiel", "Utilisateur", "Date de modification")
    assertEquals(Seq(header, Seq("9701", "Plaine", "true", "admin", "31/12/2022 23:59")),
      export(controller.exportZonesExcel(Json.obj(), Map(), "", ""), "ZONES_REFERENCIAL.xlsx"))
    // Indicator 9701 has a null user and date, which show as empty cells.
    assertEquals(Seq(header, Seq("9701", "Marge brute", "false", "", "")),
      export(controller.exportIndicatorsExcel(Json.obj(), Map(), "", ""), "INDICATEURS_REFERENCIAL.xlsx"))
  }

  @Test def rotationRulesListTheEcoRulesThenTheOrganicOnes(): Unit = {
    // Id column 1 is passed because column 0 holds the rule type. Both eco rules must come before
    // the organic one.
    assertEquals(Seq(Seq("Type", "N° règle", "Regroupement", "Type de cultures", "Liste cultures", "Min", "Max"),
      Seq("Eco+", "9701", "Ensemble", "Têtes de rotation", "Toutes les cultures", "30%", "60%"),
      Seq("Eco+", "9702", "Chaque", "", "Sélection de cultures", "", ""),
      Seq("AB", "9701", "", "Légumineuses", "", "10%", "")),
      export(controller.exportRotationRulesExcel(Json.obj(), Map(), "", ""), "REGLES_DE_ROTATIONS_REFERENCIAL.xlsx", 1))
  }
}
